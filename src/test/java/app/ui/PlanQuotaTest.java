/*
 * Tests the account side of the app: the "My plan" dialog and its refresh, the blocked-account
 * dialog, the plan figures from UpdateHelper, quota notifications, WhatsApp number checks and
 * device-limit texts. Tests that need an account first write a software key file and a saved
 * access record through activated, then start MainActivity and wait on the static
 * accountRefreshDone flag for the first account sync. Static state (English texts, the
 * subscription cache and the refresh flags) is set before each test and reset after it, because it
 * outlives activities. The account endpoint is no address, so every refresh in these tests fails,
 * which lets the tests check the error texts and show that the stored plan survives a failed
 * refresh.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;

import net.calnorix.geny.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "My plan" figures, plan quota alerts, WhatsApp number check, device-limit texts. */
@RunWith(RobolectricTestRunner.class)
public class PlanQuotaTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Forces English texts so the assertions can match exact strings.
        TunnelHelper.useEnglish = true;
        // Clears the static subscription cache so that each test reads only the plan it stores.
        DeviceAuth.subscriptionCache = "";
    }

    @After
    public void tearDown() {
        TunnelHelper.useEnglish = false;
        DeviceAuth.subscriptionCache = "";
        // These statics survive across tests; if they were left set, awaitSync in the next test
        // could pass before any sync ran.
        MainActivity.accountRefreshRunning = false;
        MainActivity.accountRefreshDone = false;
    }

    /**
     * An activated device as access.bin keeps it (under DeviceAuth's software keys.bin form, as
     * Robolectric has no AndroidKeyStore), with its stored subscription. Its endpoint stands for
     * the hidden account server: it is no address, so every request ends in the code's own error.
     */
    private void activated(JSONObject subscription) throws Exception {
        // The box key is 32 random bytes, written base64 without line breaks; the sign and public
        // entries are "x".
        byte[] box = new byte[32];
        new SecureRandom().nextBytes(box);
        try (FileOutputStream out = new FileOutputStream(new File(context.getNoBackupFilesDir(), "keys.bin"))) {
            out.write(new JSONObject().put("sign", "x").put("public", "x")
                    .put("box", Base64.encodeToString(box, Base64.NO_WRAP)).toString().getBytes("UTF-8"));
        }
        // The subscription is saved with the access record, so the first sync has a stored plan to
        // read.
        new DeviceAuth(context).saveAccess(new JSONObject().put("device_id", "d1").put("api", "(hidden)/")
                .put("subscription", subscription));
        // Committed synchronously so the activity built next already sees it.
        context.getSharedPreferences("geny", 0).edit().putBoolean("terms_accepted", true).commit();
    }

    /** Starts the app and lets its first account sync (which reads the stored plan) end. */
    private static MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitSync();
        return activity;
    }

    private static void awaitSync() throws Exception {
        // Polls at most 400 times at 50 ms, about 20 s, and idles the main looper on each pass so
        // that results posted from the sync thread are delivered.
        for (int i = 0; i < 400 && !MainActivity.accountRefreshDone; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(MainActivity.accountRefreshDone);
    }

    private static String textOf(View view) {
        // Each TextView adds its text and a newline, and groups are walked depth-first in child
        // order. Two adjacent texts therefore read as "first\nsecond", which lets the assertions
        // match label lines that belong together.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    @Test
    public void myPlanShowsTheStoredPlanAndItsRefreshEndsInTheCodesError() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Started a day ago and ending in 2 d 5 h 30 min, so the dialog should show "2 d 5 h
        // left", with the minutes dropped.
        JSONObject plan = plan("active", 1_700_000_000L).put("name", "Geny 2 GB")
                .put("started_at", now - 86400).put("expires_at", now + 2 * 86400 + 5 * 3600 + 1800);
        activated(plan);
        MainActivity activity = launch();
        // Cleared after the first sync, so the next awaitSync waits for the refresh that the
        // dialog starts.
        MainActivity.accountRefreshDone = false;
        new ClickHandler2(activity, 18).onClick(activity.pageFrame);
        String text = textOf(((StyledDialog) ShadowDialog.getLatestDialog()).body);
        assertTrue(text.contains("Geny 2 GB\nPlan active"));
        // 1.7 GB used of a 2 000 000 000-byte quota leaves 300 000 000 bytes, shown as 300.00 MB;
        // sizes use 1000-based units.
        assertTrue(text.contains("Included data: 2.00 GB\nUsed: 1.70 GB\nRemaining: 300.00 MB"));
        assertTrue(text.contains("Activated on: " + UpdateHelper.formatDateTime(now - 86400)));
        assertTrue(text.contains("Plan ends: " + UpdateHelper.formatDateTime(plan.getLong("expires_at")) + "\n2 d 5 h left"));
        // The refresh it asks for fails against the hidden server; the stored plan stays.
        awaitSync();
        // The failed refresh leaves the stored subscription as it was saved.
        assertEquals(plan.toString(), DeviceAuth.getSubscription().toString());
    }

    @Test
    public void blockedAccountOffersHelpAndItsRefreshFailsWithTheCodesMessage() throws Exception {
        activated(plan("revoked", 0));
        MainActivity activity = launch();
        activity.toggleButton.performClick();
        StyledDialog dialog = (StyledDialog) ShadowDialog.getLatestDialog();
        // A revoked plan makes the same button open an "Access disabled" dialog instead of the
        // plan.
        assertTrue(textOf(dialog.body).contains("Access disabled\nThis device's access has been disabled."));
        MainActivity.accountRefreshDone = false;
        // The neutral button starts an account refresh, which fails against the endpoint and shows
        // the toast checked below.
        dialog.neutralButton.performClick();
        awaitSync();
        assertEquals("The refresh failed. Check your Internet access.", ShadowToast.getTextOfLatestToast());
        // The positive button takes the activity to screen 4.
        dialog.positiveButton.performClick();
        assertEquals(4, activity.currentScreen);
    }

    private static JSONObject plan(String status, long used) throws Exception {
        // Remaining bytes are computed here as quota minus used; the plan starts at second 1000
        // and ends three days later, at 260 200.
        return new JSONObject().put("period_id", 7).put("started_at", 1000).put("status", status)
                .put("quota_bytes", 2_000_000_000L).put("used_bytes", used)
                .put("remaining_bytes", 2_000_000_000L - used).put("expires_at", 1000 + 86400 * 3);
    }

    @Test
    public void myPlanFiguresAndRenewal() throws Exception {
        JSONObject plan = plan("active", 1_700_000_000L);
        assertEquals("2.00 GB", UpdateHelper.formatBytes(UpdateHelper.getQuotaBytes(plan)));
        assertEquals("300.00 MB", UpdateHelper.formatBytes(plan.getLong("remaining_bytes")));
        // At 1000 + 169 200 the plan ends 90 000 s later, which is 25 h, so the text reads "1 d 1
        // h".
        assertEquals("1 d 1 h left", UpdateHelper.formatTimeLeft(plan, 1000 + 86400 + 82800));
        assertEquals("Plan active", UpdateHelper.getPlanStatusText(plan, 2000));
        // 85 % used keeps the ticket; a plan past its end renews it early and reads as expired.
        assertFalse(UpdateHelper.needsRenewal(UpdateHelper.quotaState(plan, 2000)));
        assertTrue(UpdateHelper.needsRenewal(UpdateHelper.quotaState(plan, 1000 + 86400 * 3)));
        assertEquals("Plan expired", UpdateHelper.getPlanStatusText(plan, 1000 + 86400 * 3));
    }

    @Test
    public void quotaAlertsAt80And90And100OncePerLevel() throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // 1.5 of 2.0 GB is 75 %, below the first alert, so no notification is posted.
        ErrorMessages.showQuotaNotification(context, plan("active", 1_500_000_000L));
        assertEquals(0, shadowOf(manager).size());
        // 82.5 % crosses 80 %. The next call, at 83 %, stays on that level and posts nothing new.
        // 92.5 % crosses 90 %.
        ErrorMessages.showQuotaNotification(context, plan("active", 1_650_000_000L));
        assertEquals("80% of your plan used",
                shadowOf(shadowOf(manager).getNotification(79)).getContentTitle());
        ErrorMessages.showQuotaNotification(context, plan("active", 1_660_000_000L));
        ErrorMessages.showQuotaNotification(context, plan("active", 1_850_000_000L));
        assertEquals("Only 10% of your plan left",
                shadowOf(shadowOf(manager).getNotification(79)).getContentTitle());
        // Used is 95 % here: the "used up" alert comes from the exhausted status, not from the
        // percentage.
        ErrorMessages.showQuotaNotification(context, plan("exhausted", 1_900_000_000L));
        assertEquals("Plan used up", shadowOf(shadowOf(manager).getNotification(79)).getContentTitle());
        // One inbox entry per level: 80, 90 and 100.
        assertEquals(3, TunnelHelper.loadInbox(context.getSharedPreferences("geny_inbox", 0)).length());
    }

    @Test
    public void whatsappNumberIsCheckedBeforeSubmission() throws Exception {
        // Spaces are dropped and 237 is put before the nine-digit number. A leading 00 is stripped
        // from the second number, and a number starting with 2 is refused with null.
        assertEquals("237671234567", DeviceAuth.normalizePhone("6 71 23 45 67"));
        assertEquals("4412345678", DeviceAuth.normalizePhone("0044 1234 5678"));
        assertNull(DeviceAuth.normalizePhone("2 71 23 45 67"));
        DeviceAuth auth = new DeviceAuth(context);
        try {
            // A number that normalizes to null is expected to throw StreamFailureException before
            // anything is submitted.
            auth.setWhatsapp("12345");
            throw new AssertionError("bad number accepted");
        } catch (StreamFailureException expected) {
        }
        // A valid number on a device that was never activated is refused as an account error.
        try {
            // The number is valid, but with no saved access the call is expected to end in
            // BaseIOException.
            auth.setWhatsapp("671234567");
            throw new AssertionError("submitted without an account");
        } catch (BaseIOException expected) {
        }
    }

    @Test
    public void deviceLimitMessages() {
        // One device gets its own sentence. Any count above one is named in the text, and 0 falls
        // back to a generic "maximum number of devices" text.
        assertTrue(ErrorMessages.getDeviceLimitMessage(1).startsWith("This plan is already connected on another device"));
        assertTrue(ErrorMessages.getDeviceLimitMessage(3).contains("on 3 devices at once"));
        assertTrue(ErrorMessages.getDeviceLimitMessage(0).contains("maximum number of devices"));
    }
}
