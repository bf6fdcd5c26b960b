/*
 * Handles two unrelated click actions, chosen by mode, and routes each to its owner object. Mode 0
 * switches a catalogue description between expanded and collapsed. Any other mode checks a phone
 * number typed into a dialog field. Once the number is valid, it locks the dialog and passes the
 * number to a PlayerSetupTask on a new thread.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.calnorix.geny.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Object owner;
    public final TextView textView;
    public final KeyEvent.Callback extra;

    public ActionClickListener(Object owner, TextView textView, KeyEvent.Callback extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.textView = textView;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        KeyEvent.Callback extra = this.extra;
        TextView textView = this.textView;
        Object owner = this.owner;
        // The casts below depend on mode. Mode 0 needs a CatalogueView owner and a TextView extra.
        // Any other mode needs a MainActivity owner, an EditText field and a StyledDialog extra. A
        // mismatch throws ClassCastException.
        switch (mode) {
            case 0: {
                CatalogueView catalogue = (CatalogueView) owner;
                TextView target = (TextView) extra;
                catalogue.descriptionExpanded ^= true;
                catalogue.applyDescriptionState(textView, target);
                return;
            }
            default: {
                MainActivity activity = (MainActivity) owner;
                EditText text = (EditText) textView;
                StyledDialog dialog = (StyledDialog) extra;
                String phone = text.getText().toString();
                if (DeviceAuth.normalizePhone(phone) == null) {
                    text.setError(MainActivity.describeError(phone));
                } else {
                    // Disabling both the button and the field stops a second submit while the
                    // background thread is running.
                    dialog.positiveButton.setEnabled(false);
                    text.setEnabled(false);
                    new Thread(new PlayerSetupTask(activity, phone, dialog, text, 1), "Geny-whatsapp").start();
                }
                return;
            }
        }
    }
}
