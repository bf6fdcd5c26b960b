/*
 * Starts UpdateJob and polls its shadow until the job reports finished. It then checks that a
 * reschedule was requested, the English failure message and the stored last_check time. useEnglish
 * is set first because the message is compared as English text.
 */
package net.calnorix.geny;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.robolectric.RuntimeEnvironment;

import app.ui.TunnelHelper;
import app.ui.UpdateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The background update job runs BackgroundTask 11 and records its result. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    @Test
    public void updateJobRunsTheCheckAndAsksForReschedule() throws Exception {
        TunnelHelper.useEnglish = true;
        UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
        // A true return means the job goes on working in the background; finishing is polled for
        // up to 100 × 50 ms, about 5 s.
        assertTrue(job.onStartJob(null));
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
        // The feed lies under the hidden account server address, so the check fails in its own
        // handling and the job asks to be run again.
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(UpdateHelper.updateStatusMessage.startsWith("The update check failed"));
        long lastCheck = RuntimeEnvironment.getApplication().getSharedPreferences("geny_update", 0).getLong("last_check", 0);
        // last_check must lie at least eight minutes before now, minus 5 s of slack for the test's
        // own run time.
        assertTrue(System.currentTimeMillis() - lastCheck >= 8 * 60_000L - 5_000L);
    }

}
