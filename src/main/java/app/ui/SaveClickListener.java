/*
 * On click, reads the bound field's current text and passes it to the activity's saveValue,
 * together with the stored key and secure flag.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import net.calnorix.geny.MainActivity;

/** Passes the text of the input field to the activity under the given key. */
public final class SaveClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final String key;
    public final TextView input;
    public final boolean secure;

    public SaveClickListener(MainActivity activity, String key, TextView input, boolean secure) {
        this.activity = activity;
        this.key = key;
        this.input = input;
        this.secure = secure;
    }

    @Override
    public final void onClick(View v) {
        boolean flag = MainActivity.instanceActive;

        // The text is read at click time, so any edits made before the tap are included.
        String input = this.input.getText().toString();
        this.activity.saveValue(this.key, input, this.secure);
    }
}
