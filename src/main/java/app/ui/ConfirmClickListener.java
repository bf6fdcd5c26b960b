/*
 * Responds to a dialog button by recording a tap for the announcement with the stored time, then
 * opening the stored link text through the activity.
 */
package app.ui;

import android.content.DialogInterface;

import net.calnorix.geny.MainActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final long time;
    public final String text;

    public ConfirmClickListener(MainActivity activity, long time, String text) {
        this.activity = activity;
        this.time = time;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        // The which argument is ignored, so any dialog button wired to this listener does the same
        // thing.
        UpdateHelper.recordAnnouncementTap(activity, time);
        activity.openUrl(text);
    }
}
