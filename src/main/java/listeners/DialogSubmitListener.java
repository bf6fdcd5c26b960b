/*
 * Reads both fields on the main thread, locks the form and hands the text to an ActivateTask on a
 * new thread. The dialog and both fields go to the task as well, so its outcome can reach them.
 * kind is stored, but onClick does not read it.
 */
package listeners;

import android.view.View;
import android.widget.EditText;

import app.ui.ActivateTask;
import app.ui.StyledDialog;
import net.calnorix.geny.MainActivity;

/**
 * Submit button of the two-field activation form (kind 2): the code or activation link, and the
 * optional WhatsApp number. ActivateTask does the checks and ActivationUpdater shows the outcome
 * and enables the inputs again.
 */
public final class DialogSubmitListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText codeField;
    public final EditText numberField;
    public final StyledDialog dialog;
    public final int kind;

    public DialogSubmitListener(MainActivity activity, EditText codeField, EditText numberField,
                                StyledDialog dialog, int kind) {
        this.activity = activity;
        this.codeField = codeField;
        this.numberField = numberField;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // The text is copied into plain Strings here on the main thread, so the background task
        // works from these values.
        String code = codeField.getText().toString();
        String number = numberField.getText().toString();
        // Disabled while the activation runs, so a second tap cannot start another one.
        dialog.positiveButton.setEnabled(false);
        codeField.setEnabled(false);
        numberField.setEnabled(false);
        // The thread is started directly and no reference to it is kept; the task reports back
        // through the views it was given.
        new Thread(new ActivateTask(activity, code, number, codeField, dialog, numberField),
                "Geny-activation").start();
    }
}
