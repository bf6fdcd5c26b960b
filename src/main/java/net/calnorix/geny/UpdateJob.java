/*
 * Starts the update check as a BackgroundTask on its own named thread after loading the language;
 * returning true from both callbacks keeps the job running and asks for a reschedule when it is
 * stopped.
 */
package net.calnorix.geny;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.ui.BackgroundTask;
import app.ui.TunnelHelper;

/** Runs the in-app update check on a background thread. */
public final class UpdateJob extends JobService {
    public static final int JOB_ID = 0;

    @Override
    public boolean onStartJob(JobParameters params) {
        TunnelHelper.loadLanguage(this);
        new Thread(new BackgroundTask(this, params, 11), "Geny-update-job").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) { return true; }
}
