/*
 * Exercises TunnelService's commands and background tasks under Robolectric with VPN consent
 * already granted. Tests build the service, block its executor with a latch so the state right
 * after a command can be observed, then release it and poll the static connectionState. The TEST
 * case runs a real WireGuard process from a binary installed into a temporary native library
 * directory and waits until its local endpoints answer. tearDown stops that process and the tunnel
 * proxy, because both are process-wide and would hold ports for the next test.
 */
package net.calnorix.geny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.ui.RollingStats;
import app.ui.TunnelHelper;
import app.ui.TunnelTask;
import hev.htproxy.TProxyService;
import wireguard.WireGuardStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/** START, STOP, TEST, the health watchdog and the reconnect of TunnelService. */
@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
    /**
     * A fresh folder per test holds the lib directory and config files and is deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can stop the process started by the last service a test created.
     */
    private TunnelService service;

    @Before
    public void reset() {
        // VPN consent given.
        ShadowVpnService.setPrepareResult(null);
        TunnelService.connectionState = "disconnected";
        // testRunning is static, so it is cleared to give waits on it a known start.
        TunnelService.testRunning = false;
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.stopWireGuard();
        }
        TProxyService.TProxyStopService();
        TunnelService.connectionState = "disconnected";
    }

    private TunnelService create(Intent intent) {
        // Only create() runs, so each test delivers its commands itself, in the order it needs.
        ServiceController<TunnelService> controller = Robolectric.buildService(TunnelService.class, intent).create();
        service = controller.get();
        return service;
    }

    private static Intent action(Context context, String name) {
        return new Intent(context, TunnelService.class).setAction("net.calnorix.geny." + name);
    }

    private static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        // Polls every 50 ms until the condition holds or the time runs out. The final assert makes
        // a timeout fail the test instead of returning quietly.
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Holds the service's worker until the returned latch is counted down. */
    private static CountDownLatch holdWorker(TunnelService s) {
        CountDownLatch hold = new CountDownLatch(1);
        // Queued ahead of any command, so the tests can observe the service before the command's
        // queued work runs; that work waits until countDown.
        s.executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        return hold;
    }

    @Test
    public void startWithoutActivationGoesForegroundThenEndsInTheRefusalState() throws Exception {
        Intent start = action(context, "START").putExtra("network", "wifi");
        TunnelService s = create(start);
        CountDownLatch hold = holdWorker(s);
        // Called directly with start id 1, because create() does not deliver the intent.
        s.onStartCommand(start, 0, 1);
        // The foreground notification (id 77) says it is connecting.
        assertEquals(77, shadowOf(s).getLastForegroundNotificationId());
        Notification notification = shadowOf(s).getLastForegroundNotification();
        assertEquals("Connecting", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        hold.countDown();
        // No activation: the session step fails and the service ends in its error state.
        waitFor(() -> "error".equals(TunnelService.connectionState), 10000);
        // After the error, the service has set shutDown, stopped itself and left the foreground.
        assertTrue(s.shutDown.get());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(s.foreground);
        // Notification 77 is removed; the main screen shows the code's own advice for this error.
        assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(77));
        assertEquals("", TunnelHelper.errorReason);
        // Built after the service has stopped, so the main screen reads the static error state
        // left behind.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(textOf(activity.getWindow().getDecorView()).contains(TunnelHelper.useEnglish
                ? "Check your network access, then try again." : "Vérifiez votre accès au réseau, puis réessayez."));
    }

    private static String textOf(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        // The ViewGroup check sits in the loop condition, so any other view ends at once with no
        // text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    @Test
    public void disconnectActionStopsAndReadsDisconnected() throws Exception {
        Intent start = action(context, "START");
        TunnelService s = create(start);
        CountDownLatch hold = holdWorker(s);
        s.onStartCommand(start, 0, 1);
        // The notification's Disconnect action sends STOP.
        Notification notification = shadowOf(s).getLastForegroundNotification();
        // getSavedIntent returns the intent inside the action's PendingIntent. Delivering it as
        // start id 2 while the worker is held exposes the intermediate stopping state.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("net.calnorix.geny.STOP", stop.getAction());
        s.onStartCommand(stop, 0, 2);
        assertEquals("stopping", TunnelService.connectionState);
        hold.countDown();
        waitFor(() -> "disconnected".equals(TunnelService.connectionState), 10000);
        // Disconnecting shuts the executor down and leaves no WireGuard process reference.
        assertTrue(s.executor.isShutdown());
        assertNull(s.wireGuardProcess);
    }

    @Test
    public void testActionFillsRollingStatsAndRecordsTheProbe() throws Exception {
        File libDir = tmp.newFolder("lib");
        // startWireGuard looks for its binary under nativeLibraryDir, so that directory is pointed
        // at the temporary folder first.
        context.getApplicationInfo().nativeLibraryDir = libDir.getAbsolutePath();
        WireGuardStandIn.install(libDir);
        TunnelService s = create(action(context, "TEST"));
        File config = tmp.newFile("client.json");
        // The share file names this run, so the wait below knows the stand-in on 18089 is ours.
        File share = tmp.newFile("share.json");
        String listen = "run-" + System.nanoTime();
        Files.write(share.toPath(), ("{\"listen\":\"" + listen + "\"}").getBytes());
        Files.write(config.toPath(), ("{\"share_path\":\"" + share.getAbsolutePath() + "\"}").getBytes());
        s.startWireGuard(config);
        waitFor(() -> {
            try {
                if (!s.wireGuardProcess.isAlive()) {
                    // Another test run held the ports: start ours again.
                    s.startWireGuard(config);
                }
                // The wait accepts only a /share reply carrying this run's unique listen value and
                // a passing /health probe. A process from another run on the same port is not
                // mistaken for ours.
                return listen.equals(TunnelHelper.fetchLocalJson("/share", 1000).optString("listen"))
                        && TunnelHelper.isProbeOk(TunnelHelper.fetchLocalJson("/health", 1000));
            } catch (Exception e) {
                return false;
            }
        }, 60000);
        // The proxy starts from the same config file and must report success before the state is
        // set to connected.
        assertTrue(TProxyService.TProxyStartService(config.getAbsolutePath(), 0));
        s.setState("connected");
        // Resetting to 0 means the later value 1 can only come from this TEST run.
        TunnelHelper.statusCode = 0;
        s.onStartCommand(action(context, "TEST"), 0, 1);
        // ready must already be true right after the command, before the test run finishes.
        assertTrue(TunnelService.status().ready);
        waitFor(() -> !TunnelService.testRunning, 20000);
        assertEquals(1, TunnelHelper.statusCode);
        // A finished test run leaves five samples in the shared RollingStats.
        assertEquals(5, RollingStats.INSTANCE.count);
    }

    @Test
    public void watchdogStopsWhenTheTunnelProcessIsGone() throws Exception {
        TunnelService s = create(action(context, "START"));
        // No WireGuard process is started here, so the watchdog task (mode 2) finds the tunnel
        // process missing.
        assertTrue(TProxyService.TProxyStartService(tmp.newFile("forfait.yaml").getAbsolutePath(), 0));
        s.setState("connected");
        // connecting is cleared so the watchdog judges a connected tunnel rather than one still
        // being set up.
        s.connecting = false;
        // run() executes on the test thread, so stopping and failed are set before it returns; the
        // error state arrives later from the queued stop.
        new TunnelTask(s, 2).run();
        assertTrue(s.stopping.get());
        assertTrue(s.failed.get());
        waitFor(() -> "error".equals(TunnelService.connectionState), 10000);
    }

    @Test
    public void reconnectWithoutUsableNetworkWaits() throws Exception {
        TunnelService s = create(action(context, "START"));
        s.established = true;
        // The pending switch is recorded in switchScheduled before the scheduled task runs.
        s.scheduleNetworkSwitch();
        assertTrue(s.switchScheduled.get());
        // The scheduled task (mode 4) clears the flag and queues the reconnect (mode 0).
        new TunnelTask(s, 4).run();
        assertFalse(s.switchScheduled.get());
        // The test environment offers no usable network, so the reconnect ends in waiting with
        // connecting still set and no underlying network chosen.
        waitFor(() -> "waiting".equals(TunnelService.connectionState), 10000);
        assertTrue(s.connecting);
        assertNull(s.underlyingNetwork);
    }
}
