/*
 * Runs one activation attempt. It activates the entered code under the device name through
 * DeviceAuth, then turns the outcome into a success flag, a malformed flag or a localized error
 * message. All of it goes to an ActivationUpdater posted to the UI thread. The constructor only
 * captures the activity, inputs and dialog parts; the views and dialog are not touched here, only
 * passed on to the updater.
 */
package app.ui;

import android.widget.EditText;

import java.io.IOException;

import net.calnorix.geny.MainActivity;

public final class ActivateTask implements Runnable {
    public final MainActivity activity;
    public final String code;
    public final String deviceName;
    public final EditText codeField;
    public final StyledDialog dialog;
    public final EditText labelField;

    public ActivateTask(MainActivity activity, String code, String deviceName, EditText codeField, StyledDialog dialog, EditText labelField) {
        this.activity = activity;
        this.code = code;
        this.deviceName = deviceName;
        this.codeField = codeField;
        this.dialog = dialog;
        this.labelField = labelField;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String code = this.code;
        String deviceName = this.deviceName;
        EditText codeField = this.codeField;
        StyledDialog dialog = this.dialog;
        EditText labelField = this.labelField;
        // At most one outcome is recorded: ok after activate returns, malformed for
        // StreamFailureException, or a message for any other caught failure; otherwise they keep
        // these defaults.
        boolean ok = false;
        boolean malformed = false;
        String message = null;
        try {
            DeviceAuth auth = new DeviceAuth(activity);
            auth.activate(code, deviceName);
            // ok is set before the session calls, so the activation counts as successful even if
            // fetching a session afterwards fails.
            ok = true;
            try {
                // Sessions are requested with false and then true; any exception from either is
                // swallowed, and a failure in the first skips the second.
                auth.getSession(false);
                auth.getSession(true);
            } catch (Exception ignored) {
            }
        } catch (StreamFailureException invalid) {
            // This branch comes ahead of the IOException branch, so it never reaches the message
            // mapping; it only sets malformed and leaves message null.
            malformed = true;
        } catch (IOException e) {
            // The instanceof chain is ordered and the first matching type wins, so if one of these
            // types extends another, the more specific one must stay above it.
            if (e instanceof PositionException) {
                message = ErrorMessages.getDeviceLimitMessage(((PositionException) e).position);
            } else if (e instanceof WrappedIoException) {
                message = TunnelHelper.useEnglish
                        ? "The phone's security refuses Geny's key for now. Wait a minute, then tap Activate again: if it keeps refusing, Geny replaces it."
                        : "La sécurité du téléphone refuse pour l’instant la clé de Geny. Patientez une minute, puis touchez Activer à nouveau : si le refus continue, Geny la remplace.";
            } else if (e instanceof BaseIOException) {
                message = TunnelHelper.useEnglish
                        ? "Invalid, already used or revoked code."
                        : "Code invalide, déjà utilisé ou révoqué.";
            } else if (e instanceof TunnelException) {
                String reason = ((TunnelException) e).reason;
                // Reasons are compared exactly; any other reason, including null, falls through to
                // the trial-already-used text.
                message = "update_required".equals(reason)
                        ? (TunnelHelper.useEnglish
                        ? "Update the Geny app to activate the free trial."
                        : "Mettez à jour l’application Geny pour activer l’essai gratuit.")
                        : "trial_unavailable".equals(reason)
                        ? (TunnelHelper.useEnglish
                        ? "The free trial isn't available on this device. Choose a paid plan."
                        : "L’essai gratuit n’est pas disponible sur cet appareil. Choisissez un forfait payant.")
                        : "trial_bound".equals(reason)
                        ? (TunnelHelper.useEnglish
                        ? "This trial code is already activated on another device. Request a new trial code for this device."
                        : "Ce code d’essai est déjà activé sur un autre appareil. Demandez un nouveau code d’essai pour cet appareil.")
                        : (TunnelHelper.useEnglish
                        ? "This device has already used the free trial. Choose a paid plan to continue."
                        : "Cet appareil a déjà bénéficié de l’essai gratuit. Choisissez un forfait payant pour continuer.");
            } else if (e instanceof MessageException) {
                message = ErrorMessages.getErrorMessage(((MessageException) e).detail);
            } else {
                // Any IOException not matched above gets the generic check-code-and-Internet
                // message.
                message = TunnelHelper.useEnglish
                        ? "Check your code and your Internet access."
                        : "Vérifiez votre code et votre accès à Internet.";
            }
        } catch (Exception e) {
            // Failures outside IOException build a detail string from the exception message, using
            // a localized unknown when the message is null.
            String detail = e.getMessage() != null ? e.getMessage() : TunnelHelper.useEnglish ? "unknown" : "inconnue";
            Throwable cause = e.getCause();
            // Append the first line of the cause, cut before any " message:" part and at 100 characters.
            if (cause != null && cause.getMessage() != null && !detail.contains(cause.getMessage())) {
                // The cause text is added only when the outer message does not already contain it,
                // so the same text is not shown twice; split with limit 2 keeps only the part
                // before the first newline.
                String causeMsg = cause.getMessage().split("\n", 2)[0];
                int objIdx = causeMsg.indexOf(" message:");
                // The cut happens only when " message:" starts after the first character; for
                // example "Foo (code 5 message: x)" becomes "Foo (code 5)".
                if (objIdx > 0) causeMsg = causeMsg.substring(0, objIdx) + ")";
                if (causeMsg.length() > 100) causeMsg = causeMsg.substring(0, 100) + "";
                detail = detail + " : " + causeMsg;
            }
            // Example: a detail of "timeout" gives "Activation error (timeout)." in English.
            message = (TunnelHelper.useEnglish ? "Activation error (" : "Erreur d’activation (") + detail + ").";
        }
        // Every outcome caught above ends here, handing all results to the updater through
        // runOnUiThread.
        activity.runOnUiThread(new ActivationUpdater(
                activity, ok, codeField, dialog, labelField, malformed, deviceName, message));
    }
}
