/*
 * Drives TrialManager.checkStatus through its result codes by saving records with saveState and
 * forcing reloads from disk, and checks that currentTime respects a saved server time. Setup
 * writes a random software box key to keys.bin and resets the static caches that TrialManager and
 * DeviceAuth keep between tests. Each test therefore starts with no record and no subscription.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;

import net.calnorix.geny.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Geny Play trial states, kept in the encrypted play.bin. */
@RunWith(RobolectricTestRunner.class)
public class TrialManagerTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Built without setup; only its context and no-backup files directory are used.
        activity = Robolectric.buildActivity(MainActivity.class).get();
        // Software storage key (the keys.bin form DeviceAuth falls back to), as Robolectric has no
        // AndroidKeyStore.
        byte[] box = new byte[32];
        new SecureRandom().nextBytes(box);
        try (FileOutputStream out = new FileOutputStream(new File(activity.getNoBackupFilesDir(), "keys.bin"))) {
            out.write(new JSONObject().put("sign", "x").put("public", "x")
                    .put("box", Base64.encodeToString(box, Base64.NO_WRAP)).toString().getBytes("UTF-8"));
        }
        // These statics outlive one test, and clearing them makes checkStatus read play.bin
        // instead of a previous test's record.
        TrialManager.loaded = false;
        TrialManager.cachedRecord = null;
        TrialManager.checking = false;
        DeviceAuth.subscriptionCache = "";
    }

    @After
    public void tearDown() {
        DeviceAuth.subscriptionCache = "";
        TrialManager.loaded = false;
        TrialManager.cachedRecord = null;
    }

    /** Forgets the in-memory record, so the next check reads play.bin again. */
    private int checkFromDisk() {
        TrialManager.loaded = false;
        return TrialManager.checkStatus(activity);
    }

    @Test
    public void noTrialThenTrialThenExpiredThenSubscription() throws Exception {
        // With no record the code is 1; a start one day back gives 2, a start 31 days back gives
        // 4, and an active subscription expiring tomorrow gives 3 even with the expired trial.
        assertEquals(1, TrialManager.checkStatus(activity));
        long now = System.currentTimeMillis() / 1000;
        SessionState record = new SessionState();
        record.localStart = now - 86400;
        TrialManager.saveState(activity, record);
        // A non-empty play.bin shows the record reached disk before the reload.
        assertTrue(new File(activity.getNoBackupFilesDir(), "play.bin").length() > 0);
        assertEquals(2, checkFromDisk());
        // The trial lasts 30 days from its start.
        record = new SessionState();
        record.localStart = now - 31 * 86400L;
        TrialManager.saveState(activity, record);
        assertEquals(4, checkFromDisk());
        DeviceAuth.subscriptionCache = new JSONObject().put("period_id", 1).put("status", "active")
                .put("expires_at", now + 86400).toString();
        assertEquals(3, checkFromDisk());
    }

    @Test
    public void clockNeverGoesBackBeforeServerTimeOnSameBoot() throws Exception {
        SessionState record = new SessionState();
        record.answered = true;
        // The server time is ten days ahead and elapsedAt is taken now, so on this boot
        // currentTime must reach serverNow even though the device clock is behind.
        record.serverNow = System.currentTimeMillis() / 1000 + 10 * 86400L;
        record.elapsedAt = android.os.SystemClock.elapsedRealtime();
        record.boot = 0;
        TrialManager.saveState(activity, record);
        assertTrue(TrialManager.currentTime(activity) >= record.serverNow);
    }
}
