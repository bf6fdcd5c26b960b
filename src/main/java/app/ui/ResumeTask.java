/*
 * Marks the account refresh as done in MainActivity's static state, records whether the resume
 * came from the foreground and when, in elapsed realtime, then calls onResumed on the activity if
 * instanceRef still holds one; the fields are set first so onResumed sees them.
 */
package app.ui;

import android.os.SystemClock;

import net.calnorix.geny.MainActivity;

public final class ResumeTask implements Runnable {
    public final boolean fromForeground;

    public ResumeTask(boolean fromForeground) {
        this.fromForeground = fromForeground;
    }

    @Override
    public final void run() {
        MainActivity.accountRefreshRunning = false;
        MainActivity.accountRefreshDone = true;
        MainActivity.resumedFromForeground = fromForeground;
        MainActivity.resumedAt = SystemClock.elapsedRealtime();
        MainActivity activity = (MainActivity) MainActivity.instanceRef.get();
        if (activity != null) activity.onResumed();
    }
}
