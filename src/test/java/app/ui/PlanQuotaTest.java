package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 10: "My plan" figures, plan quota alerts, WhatsApp number check, device-limit texts. */
@RunWith(RobolectricTestRunner.class)
public class PlanQuotaTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TunnelHelper.useEnglish = true;
    }

    private static JSONObject plan(String status, long used) throws Exception {
        return new JSONObject().put("period_id", 7).put("started_at", 1000).put("status", status)
                .put("quota_bytes", 2_000_000_000L).put("used_bytes", used)
                .put("remaining_bytes", 2_000_000_000L - used).put("expires_at", 1000 + 86400 * 3);
    }

    @Test
    public void myPlanFiguresAndRenewal() throws Exception {
        JSONObject plan = plan("active", 1_700_000_000L);
        assertEquals("2.00 GB", UpdateHelper.formatBytes(UpdateHelper.getQuotaBytes(plan)));
        assertEquals("300.00 MB", UpdateHelper.formatBytes(plan.getLong("remaining_bytes")));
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
        ErrorMessages.showQuotaNotification(context, plan("active", 1_500_000_000L));
        assertEquals(0, shadowOf(manager).size());
        ErrorMessages.showQuotaNotification(context, plan("active", 1_650_000_000L));
        assertEquals("80% of your plan used",
                shadowOf(shadowOf(manager).getNotification(79)).getContentTitle());
        ErrorMessages.showQuotaNotification(context, plan("active", 1_660_000_000L));
        ErrorMessages.showQuotaNotification(context, plan("active", 1_850_000_000L));
        assertEquals("Only 10% of your plan left",
                shadowOf(shadowOf(manager).getNotification(79)).getContentTitle());
        ErrorMessages.showQuotaNotification(context, plan("exhausted", 1_900_000_000L));
        assertEquals("Plan used up", shadowOf(shadowOf(manager).getNotification(79)).getContentTitle());
        // One inbox entry per level: 80, 90 and 100.
        assertEquals(3, TunnelHelper.loadInbox(context.getSharedPreferences("geny_inbox", 0)).length());
    }

    @Test
    public void whatsappNumberIsCheckedBeforeSubmission() throws Exception {
        assertEquals("237671234567", DeviceAuth.normalizePhone("6 71 23 45 67"));
        assertEquals("4412345678", DeviceAuth.normalizePhone("0044 1234 5678"));
        assertNull(DeviceAuth.normalizePhone("2 71 23 45 67"));
        DeviceAuth auth = new DeviceAuth(context);
        try {
            auth.setWhatsapp("12345");
            throw new AssertionError("bad number accepted");
        } catch (StreamFailureException expected) {
        }
        // A valid number on a device that was never activated is refused as an account error.
        try {
            auth.setWhatsapp("671234567");
            throw new AssertionError("submitted without an account");
        } catch (BaseIOException expected) {
        }
    }

    @Test
    public void deviceLimitMessages() {
        assertTrue(ErrorMessages.getDeviceLimitMessage(1).startsWith("This plan is already connected on another device"));
        assertTrue(ErrorMessages.getDeviceLimitMessage(3).contains("on 3 devices at once"));
        assertTrue(ErrorMessages.getDeviceLimitMessage(0).contains("maximum number of devices"));
    }
}
