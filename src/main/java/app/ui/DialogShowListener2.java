/*
 * Hooks the dialog's positive button once the dialog appears. The click handler gets the activity,
 * the text input and the dialog under kind 1, and setting it on each show replaces any listener
 * the button had before.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import net.calnorix.geny.MainActivity;

/** Called when a StyledDialog is shown; attaches the click listener to its button. */
public final class DialogShowListener2 implements DialogInterface.OnShowListener {

    public final MainActivity activity;

    public final StyledDialog panel;

    public final EditText input;

    public DialogShowListener2(MainActivity activity, StyledDialog panel, EditText input) {
        this.activity = activity;
        this.panel = panel;
        this.input = input;
    }

    @Override
    public final void onShow(DialogInterface d) {
        StyledDialog dialog = panel;
        dialog.positiveButton.setOnClickListener(new ActionClickListener(activity, input, dialog, 1));
    }
}
