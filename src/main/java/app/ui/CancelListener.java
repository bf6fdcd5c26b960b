/*
 * When a dialog is cancelled, clears the activity's pending timestamp and asks it to refresh its
 * UI.
 */
package app.ui;

import android.content.DialogInterface;

import net.calnorix.geny.MainActivity;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final MainActivity activity;

    public CancelListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        int mode = this.mode;
        MainActivity activity = this.activity;
        // Every mode runs the same two steps. The reset to zero comes first, so refreshUi sees the
        // cleared value.
        switch (mode) {
            case 0: {
                activity.pendingTimestamp = 0;
                activity.refreshUi();
                return;
            }
            default:
                activity.pendingTimestamp = 0L;
                activity.refreshUi();
        }
    }
}
