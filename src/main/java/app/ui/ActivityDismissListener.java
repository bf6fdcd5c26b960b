/*
 * When a dialog closes, starts an asynchronous TrialManager refresh for the stored activity,
 * passing true and a follow-up ActivityTask2 of kind 2 built for that same activity.
 */
package app.ui;

import android.content.DialogInterface;

import net.calnorix.geny.MainActivity;

/**
 * Hands the activity to {@link TrialManager} once a dialog is dismissed.
 */
public final class ActivityDismissListener implements DialogInterface.OnDismissListener {

    /**
     * Activity given both to the refresh call and to its follow-up task.
     */
    public final MainActivity activity;

    public ActivityDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        boolean flag = MainActivity.instanceActive;

        MainActivity activity = this.activity;
        TrialManager.refreshAsync(activity, true, new ActivityTask2(activity, 2));
    }
}
