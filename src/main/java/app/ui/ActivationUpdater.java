/*
 * Applies the outcome of a plan activation attempt to the activation dialog and the main screen,
 * and does nothing once the activity is finishing or destroyed. On success it clears the code,
 * closes the dialog, refreshes the plan, stops a running tunnel and may warn about another VPN. On
 * failure it re-enables the inputs and puts an error on one field. Each user-visible text is
 * English or French, chosen by TunnelHelper.useEnglish.
 */
package app.ui;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.widget.EditText;

import net.calnorix.geny.MainActivity;
import net.calnorix.geny.TunnelService;

public final class ActivationUpdater implements Runnable {
    public final MainActivity activity;
    public final boolean success;
    public final EditText codeField;
    public final StyledDialog dialog;
    public final EditText emailField;
    public final boolean emailInvalid;
    public final String emailKey;
    public final String errorMessage;

    public ActivationUpdater(MainActivity owner, boolean activationOk, EditText code,
                             StyledDialog dialog, EditText email, boolean invalidEmail,
                             String emailKeyValue, String errorText) {
        activity = owner; success = activationOk; codeField = code; this.dialog = dialog;
        emailField = email; emailInvalid = invalidEmail; emailKey = emailKeyValue; errorMessage = errorText;
    }

    @Override public void run() {
        final MainActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (success) {
            // A leftover "keys_refused" reason no longer applies after a successful activation, so
            // it is cleared; any other reason is kept.
            if ("keys_refused".equals(TunnelHelper.errorReason)) TunnelHelper.errorReason = "";
            codeField.setText("");
            dialog.dismiss();
            activity.showMessage(TunnelHelper.useEnglish ? "Plan activated" : "Forfait activé");
            activity.refreshPlan(true);
            final boolean tunnelActive = TunnelService.status().active;
            // A tunnel that was running before activation is stopped by sending a STOP action
            // intent to TunnelService.
            if (tunnelActive) {
                activity.startService(new Intent(activity, TunnelService.class)
                        .setAction("net.calnorix.geny.STOP"));
            }
            activity.showPage(activity.currentScreen);
            // The other-VPN check below runs only when this app's tunnel was not active, so a VPN
            // transport on the active network then belongs to another app.
            if (tunnelActive) return;
            // Warn only when another VPN currently carries the active network.
            try {
                final ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
                final Network network = connectivity == null ? null : connectivity.getActiveNetwork();
                final NetworkCapabilities capabilities = network == null ? null
                        : connectivity.getNetworkCapabilities(network);
                if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return;
            } catch (final Exception | LinkageError ignored) {
                return;
            }
            activity.showInfo(
                    TunnelHelper.useEnglish ? "Another VPN app is active" : "Une autre application VPN est active",
                    TunnelHelper.useEnglish
                    ? "Your plan is ready. Before connecting, close the VPN app you used for the activation: Android allows only one VPN at a time."
                    : "Votre forfait est prêt. Avant de vous connecter, fermez l’application VPN utilisée pour l’activation : Android n’autorise qu’un seul VPN à la fois.");
            return;
        }
        // On failure the confirm button and both fields are re-enabled, so the user can correct
        // the input and send again.
        dialog.positiveButton.setEnabled(true); codeField.setEnabled(true); emailField.setEnabled(true);
        // An invalid email takes precedence; otherwise a null errorMessage falls back to a generic
        // hint to check the code and Internet access.
        if (emailInvalid) emailField.setError(MainActivity.describeError(emailKey));
        else codeField.setError(errorMessage == null
                ? (TunnelHelper.useEnglish ? "Check your code and your Internet access." : "Vérifiez votre code et votre accès à Internet.") : errorMessage);
    }
}
