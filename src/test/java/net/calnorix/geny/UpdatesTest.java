/*
 * Covers the update and notice paths with English text forced on, so messages can be compared
 * exactly. It checks package verification, handing an APK to PackageInstaller and reporting its
 * failure, the install result receiver, announcement taps, server notices filling the inbox and
 * posting a notification, and the inbox on the main screen. apk() writes a six-byte file into the
 * updates folder for these checks.
 */
package net.calnorix.geny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.ui.ClickHandler2;
import app.ui.DeviceAuth;
import app.ui.StyledDialog;
import app.ui.TunnelHelper;
import app.ui.UpdateHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Update job, APK checks and install, installer results, announcements, inbox. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TunnelHelper.useEnglish = true;
        // The status message is static, so it is cleared to let each test see only its own
        // message.
        UpdateHelper.updateStatusMessage = "";
    }

    @After
    public void tearDown() {
        // Turns English off again so later test classes do not inherit English text.
        TunnelHelper.useEnglish = false;
    }

    private File apk(String name) throws IOException {
        // The same updates folder under the no-backup files that the install flow reads from.
        File dir = new File(app.getNoBackupFilesDir(), "updates");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{'P', 'K', 3, 4, 0, 0});
        }
        return file;
    }

    @Test
    public void apkThatFailsTheChecksIsRefused() throws Exception {
        File bad = apk("Geny-99.apk");
        try {
            // The verifier throws an IOException with the message "package" for this file, so it
            // is refused before any install.
            UpdateHelper.verifyPackageArchive(app, bad, 99);
            // Reaching this line means the file was accepted, which must fail the test.
            throw new AssertionError("accepted");
        } catch (IOException refused) {
            assertEquals("package", refused.getMessage());
        }
    }

    @Test
    public void installGoesToPackageInstallerAndItsFailureIsReported() throws Exception {
        UpdateHelper.installApk(app, apk("Geny-99.apk"));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // The first session is the one installApk just opened. Marking it failed and idling the
        // looper delivers the result that sets the message.
        int session = installer.getAllSessions().get(0).getSessionId();
        shadowOf(installer).setSessionFails(session);
        ShadowLooper.idleMainLooper();
        assertEquals("The installation did not complete. Try again from Settings.", UpdateHelper.updateStatusMessage);
    }

    @Test
    public void installReceiverStatuses() throws Exception {
        UpdateInstallReceiver receiver = new UpdateInstallReceiver();
        Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action makes the receiver launch the confirm intent it carries and leaves
        // the message empty.
        receiver.onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, prompt));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("", UpdateHelper.updateStatusMessage);

        // A download one version above the installed one and a non-zero last_check are set up, so
        // the invalid result can be seen to delete the file and reset last_check to 0.
        File file = apk("Geny-" + (UpdateHelper.getInstalledVersionCode(app) + 1) + ".apk");
        app.getSharedPreferences("geny_update", 0).edit().putLong("last_check", 5L).commit();
        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID));
        assertFalse(file.exists());
        assertEquals(0L, app.getSharedPreferences("geny_update", 0).getLong("last_check", -1));
        assertTrue(UpdateHelper.updateStatusMessage.contains("retried automatically"));

        // A storage failure gives the generic not-completed message instead of the retry wording.
        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE));
        assertTrue(UpdateHelper.updateStatusMessage.startsWith("The installation did not complete"));
    }

    @Test
    public void announcementTapOpensHttpsUrlElseTheApp() throws Exception {
        // An https url opens an ACTION_VIEW for it, and the tap activity finishes itself.
        AnnouncementTap tap = Robolectric.buildActivity(AnnouncementTap.class,
                new Intent().putExtra("id", 5L).putExtra("url", "https://example.org/news")).create().get();
        Intent opened = shadowOf(tap).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/news"), opened.getData());
        assertTrue(tap.isFinishing());

        // A plain http url is not opened; the tap falls back to MainActivity. Both ids are
        // recorded in tap order.
        tap = Robolectric.buildActivity(AnnouncementTap.class,
                new Intent().putExtra("id", 6L).putExtra("url", "http://example.org/")).create().get();
        assertEquals(MainActivity.class.getName(), shadowOf(tap).getNextStartedActivity().getComponent().getClassName());
        assertEquals("[5,6]", UpdateHelper.getAnnouncementTaps(app).toString());
    }

    @Test
    public void serverNoticesFillTheInboxAndNotify() throws Exception {
        // Notice 12 is stored unread under the key news:12 and posted as notification 92.
        JSONObject response = new JSONObject().put("notifications", new JSONArray()
                .put(new JSONObject().put("id", 12).put("title", "New servers").put("body", "Faster.")
                        .put("url", "https://example.org/n")));
        new DeviceAuth(app).applyNotifications(response);
        JSONArray inbox = TunnelHelper.loadInbox(app.getSharedPreferences("geny_inbox", 0));
        assertEquals(1, inbox.length());
        assertEquals("news:12", inbox.getJSONObject(0).getString("key"));
        assertFalse(inbox.getJSONObject(0).getBoolean("read"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals("New servers", shadowOf(shadowOf(manager).getNotification(92)).getContentTitle());
        // The same notice again is not added twice.
        new DeviceAuth(app).applyNotifications(new JSONObject().put("notifications",
                new JSONArray().put(new JSONObject().put("id", 12).put("title", "New servers"))));
        assertEquals(1, TunnelHelper.loadInbox(app.getSharedPreferences("geny_inbox", 0)).length());
    }

    /** The first view under root (depth first) whose content description is the given one. */
    private static View described(View root, String description) {
        // String.valueOf turns a missing description into "null", so views without one never match
        // a real label.
        if (description.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = described(((ViewGroup) root).getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void inboxShowsNoticesMarksThemReadClearsAndOpensLinks() throws Exception {
        // Terms are accepted so the terms dialog does not cover the inbox dialog.
        app.getSharedPreferences("geny", 0).edit().putBoolean("terms_accepted", true).commit();
        TunnelHelper.addInboxMessage(app, "news:1", "New servers", "Faster.", "https://example.org/n");
        // The second message has an empty body and an empty link.
        TunnelHelper.addInboxMessage(app, "news:2", "Maintenance", "", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup bell = (ViewGroup) described(activity.pageFrame, "Notifications");
        // The badge is the bell's second child and shows the unread count of 2.
        TextView badge = (TextView) bell.getChildAt(1);
        assertEquals("2", badge.getText().toString());
        // Code 16 opens the inbox, which marks every message read at once.
        new ClickHandler2(activity, 16).onClick(bell);
        // Opening the inbox marks both read: the badge hides.
        assertEquals(View.GONE, badge.getVisibility());
        assertTrue(TunnelHelper.loadInbox(app.getSharedPreferences("geny_inbox", 0)).getJSONObject(1).getBoolean("read"));
        StyledDialog dialog = (StyledDialog) ShadowDialog.getLatestDialog();
        // Only the message with a link gets a view described by its title; clicking it opens that
        // link.
        assertTrue(described(dialog.body, "Maintenance") == null);
        described(dialog.body, "New servers").performClick();
        assertEquals(Uri.parse("https://example.org/n"), shadowOf(activity).getNextStartedActivity().getData());
        // The positive button empties the stored inbox.
        dialog.positiveButton.performClick();
        assertEquals(0, TunnelHelper.loadInbox(app.getSharedPreferences("geny_inbox", 0)).length());
    }
}
