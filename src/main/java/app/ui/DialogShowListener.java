/*
 * Sets up the dialog's submit action when the dialog appears. onShow puts a DialogSubmitListener
 * on the positive button, and that listener gets the activity, both text fields, the dialog and
 * mode 2.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import listeners.DialogSubmitListener;

import net.calnorix.geny.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final EditText bodyField;
    public final StyledDialog dialog;
    public final MainActivity activity;
    public final EditText titleField;

    public DialogShowListener(MainActivity activity, StyledDialog styledDialog, EditText titleField, EditText bodyField) {
        this.activity = activity;
        this.dialog = styledDialog;
        this.titleField = titleField;
        this.bodyField = bodyField;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Replaces any listener already on the positive button, so each show installs a fresh one.
        this.dialog.positiveButton.setOnClickListener(new DialogSubmitListener(this.activity, this.titleField, this.bodyField, this.dialog, 2));
    }
}
