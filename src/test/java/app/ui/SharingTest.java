/*
 * Exercises hotspot sharing under Robolectric: TunnelService starts and stops one HotspotSession
 * per mode, the session's handler thread does the work, and TunnelService.status() reports the
 * outcome. Guest peers go through WireGuardPeers, which stores them, builds server and client
 * configs and QR codes, and caps the list at 64. Tests share static state (shareManager,
 * connectionState, the cached guest list), so tearDown resets it after each one. Most checks first
 * drain the session handler so that work posted before the check has already run.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ILocalOnlyHotspotCallback;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import org.robolectric.RuntimeEnvironment;

import net.calnorix.geny.MainActivity;
import net.calnorix.geny.TunnelService;
import hev.htproxy.TProxyService;
import qr.code.QrMatrix;
import wireguard.WireGuardStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Sharing sessions per mode, guest WireGuard devices, their config text and QR code. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Fresh folder per test for the native library directory and the client config, deleted by
     * JUnit afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Stops any session a test left running and resets connectionState, since both are static
        // and outlive a single test.
        TunnelService.stopSharing(2000L);
        TunnelService.connectionState = "disconnected";
        // The guest list is cached in a static field: leave it empty for the next test.
        synchronized (WireGuardPeers.guestLock) {
            // Guests are always saved while holding guestLock, the same as every direct saveGuests
            // call in these tests.
            WireGuardPeers.saveGuests(context, new ArrayList<>());
        }
    }

    /**
     * Depth-first search in child index order, returning the first Switch in the tree, or null
     * when there is none.
     */
    private static Switch findSwitch(View view) {
        if (view instanceof Switch) return (Switch) view;
        // For a view that is not a ViewGroup the condition fails at once, so any non-Switch leaf
        // yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Switch found = findSwitch(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The latch task is posted behind whatever is already queued, and the handler runs tasks in
     * order, so the latch opening means that earlier work has finished; a 5 s timeout fails the
     * test instead of hanging it.
     */
    private static void drain(HotspotSession session) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        session.handler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void sharingOnAndOffPerModeWithTheWatchdogRetry() throws Exception {
        // The service is created but not started; startSharing is called on it directly rather
        // than through onStartCommand.
        TunnelService service = Robolectric.buildService(TunnelService.class,
                new Intent(context, TunnelService.class)).create().get();
        service.setState("connected");
        WifiManager wifi = context.getSystemService(WifiManager.class);
        // The phone's own hotspot: no tethered interface yet, so it waits for it.
        service.startSharing("phone");
        // startSharing publishes the new session in the static shareManager, which is how the test
        // reaches it.
        HotspotSession phone = TunnelService.shareManager;
        drain(phone);
        assertEquals("phone", TunnelService.status().protocol);
        assertEquals("waiting_hotspot", TunnelService.status().state);
        // After stopSharing, the session is marked stopped, the static reference is cleared and
        // status reports no session.
        TunnelService.stopSharing(2000L);
        assertTrue(phone.stopped);
        assertNull(TunnelService.shareManager);
        assertFalse(TunnelService.status().hasSession);
        // Geny's Wi-Fi Direct group: without the nearby-devices permission, the code's own error.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.NEARBY_WIFI_DEVICES");
        service.startSharing("geny");
        HotspotSession geny = TunnelService.shareManager;
        drain(geny);
        // status() reuses its fields here: state holds error and username holds the reason,
        // permission.
        assertEquals("error", TunnelService.status().state);
        assertEquals("permission", TunnelService.status().username);
        TunnelService.stopSharing(2000L);
        // With the permission and Wi-Fi off it reports wifi_off; the 2 s watchdog restarts P2P
        // once Wi-Fi is back on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.NEARBY_WIFI_DEVICES");
        // Wi-Fi Direct must be reported as present, or the session takes the local-only hotspot
        // path tested further down.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        wifi.setWifiEnabled(false);
        service.startSharing("geny");
        geny = TunnelService.shareManager;
        drain(geny);
        // Wi-Fi being off is reported as a reason in username, not as a state of its own.
        assertEquals("wifi_off", TunnelService.status().username);
        wifi.setWifiEnabled(true);
        // Robolectric's clock drives the handler's delayed watchdog run.
        SystemClock.sleep(2100L);
        // The real sleep gives the handler thread time to run the watchdog task released by the
        // advanced clock before the drain.
        Thread.sleep(300L);
        drain(geny);
        // Checks only that the wifi_off reason has cleared, whatever state the restarted attempt
        // reaches.
        assertFalse("wifi_off".equals(TunnelService.status().username));
        TunnelService.stopSharing(2000L);
        assertTrue(geny.stopped);
    }

    @Test
    public void sharingSectionButtonsOpenSettingsAndTheTypeDialog() {
        // setup() takes the activity through its lifecycle, so prefs exist before the section is
        // built.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharingSection section = new SharingSection(activity);
        section.actionKey = "wifi";
        // Index 1 acts on actionKey: wifi opens the Wi-Fi panel and location opens location
        // settings, while phone starts no activity and only stores share_mode.
        new ActionClickListener2(section, 1).onClick(null);
        assertEquals("android.settings.panel.action.WIFI", shadowOf(activity).getNextStartedActivity().getAction());
        section.actionKey = "location";
        new ActionClickListener2(section, 1).onClick(null);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        section.actionKey = "phone";
        new ActionClickListener2(section, 1).onClick(null);
        assertEquals("phone", activity.prefs.getString("share_mode", ""));
        // Index 0 shows the sharing type dialog instead of starting an activity.
        new ActionClickListener2(section, 0).onClick(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statusPollCountsRecentPeersAndTraffic() throws Exception {
        // Key A is listed twice and B has an old handshake, so one input covers both the recency
        // cutoff and duplicate keys.
        JSONArray peers = new JSONArray()
                .put(new JSONObject().put("public_key", "A").put("last_handshake", 1000).put("rx", 500).put("tx", 70))
                .put(new JSONObject().put("public_key", "B").put("last_handshake", 700).put("rx", 9))
                .put(new JSONObject().put("public_key", "A").put("last_handshake", 1000).put("rx", 1));
        HashMap<String, long[]> last = new HashMap<>();
        HashMap<String, long[]> next = new HashMap<>();
        long[] deltas = new long[2];
        // Only A shook hands within 180 s; a repeated key counts once.
        assertEquals(1, HotspotSession.updatePeerStats(peers, 1100L, last, new HashMap<>(), next, deltas));
        // With an empty last map every counter is new: rx 500 from A plus 9 from B gives 509, and
        // A's repeat adds nothing, so traffic includes non-recent peers but each key only once.
        assertEquals(509L, deltas[0]);
        assertEquals(70L, deltas[1]);
        // next keeps the counters from this poll per key, rx at index 1, for the following call to
        // compute deltas.
        assertEquals(500L, next.get("A")[1]);
    }

    @Test
    public void guestDevicesAreAddedRenamedRemovedAndCappedAt64() throws Exception {
        // Points the native library directory at the test's own folder, so that
        // WireGuardStandIn.install writes there.
        context.getApplicationInfo().nativeLibraryDir = tmp.newFolder("lib").getAbsolutePath();
        WireGuardStandIn.install(new java.io.File(context.getApplicationInfo().nativeLibraryDir));
        // Surrounding spaces are trimmed and the tab becomes a space; the first guest gets n 2,
        // which becomes the client address 10.231.0.2.
        PeerConfig guest = WireGuardPeers.addGuest(context, "  Ma\ttablette ");
        assertEquals(2, guest.n);
        assertEquals("Ma tablette", guest.name);
        assertTrue(WireGuardPeers.tokenPattern.matcher(guest.token).matches());

        // The server public key is kept in the peers' preferences under wg_public.
        String serverPublic = WireGuardPeers.getPreferences(context).getString("wg_public", "");
        String conf = WireGuardPeers.buildClientConfig(guest, serverPublic, "192.168.49.1:51820");
        assertTrue(conf.contains("Address = 10.231.0.2/32\n"));
        assertTrue(conf.contains("Endpoint = 192.168.49.1:51820\n"));
        assertTrue(WireGuardPeers.buildServerConfig(context, "192.168.49.1:51820").contains(guest.publicKey));
        // The space becomes a hyphen and the name is cut to 10 characters: Ma tablette gives
        // Geny-Ma-tablett.conf.
        assertEquals("Geny-Ma-tablett.conf", WireGuardPeers.buildConfigFileName(guest.name, 0));
        QrMatrix qr = WireGuardPeers.encodeQr(conf);
        // QR symbols are 17 modules plus 4 per version on a side, so a valid size leaves remainder
        // 0.
        assertEquals(0, (qr.size - 17) % 4);
        // The finder pattern's dark ring and light gap in the top-left corner.
        assertTrue(qr.modules[0][0] && qr.modules[6][6] && !qr.modules[1][1] && qr.modules[3][3]);

        // ActionTask(2, 1, "Salon") is applied to guest 2 as a rename; being the only guest, it is
        // entry 0.
        WireGuardPeers.updateGuest(context, 2, new ActionTask(2, 1, "Salon"));
        assertEquals("Salon", WireGuardPeers.loadGuests(context).get(0).name);
        // Once the guest is disabled through the lambda, loadGuests no longer returns it.
        WireGuardPeers.updateGuest(context, 2, c -> c.withEnabled(false));
        assertTrue(WireGuardPeers.loadGuests(context).isEmpty());

        // Guests 2 to 65, 64 in all, reuse the first guest's keys with distinct tokens to fill the
        // list to its cap.
        ArrayList<PeerConfig> full = new ArrayList<>();
        for (int n = 2; n <= 65; n++) {
            full.add(new PeerConfig(n, "D" + n, guest.privateKey, guest.publicKey,
                    String.format("tok%07d", n), "", 0L));
        }
        synchronized (WireGuardPeers.guestLock) {
            WireGuardPeers.saveGuests(context, full);
        }
        List<PeerConfig> stored = WireGuardPeers.loadGuests(context);
        // All 64 are kept, and adding one more throws TransferException instead of growing the
        // list.
        assertEquals(64, stored.size());
        try {
            WireGuardPeers.addGuest(context, "one more");
            fail();
        } catch (TransferException expected) {
        }
    }

    @Test
    public void sharingSwitchWithoutWifiDirectRunsTheLocalOnlyHotspotThenOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.NEARBY_WIFI_DEVICES");
        // Without Wi-Fi Direct the session must fall back to the local-only hotspot.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false);
        TunnelService.connectionState = "connected";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page index 3 holds the sharing switch that findSwitch locates.
        activity.showPage(3);
        // The sharing page's switch (ToggleListener kind 2) sends SHARE_ON to the service.
        findSwitch(activity.pageFrame).setChecked(true);
        Intent shareOn = shadowOf(activity).getNextStartedService();
        // The intent the switch sent is captured and replayed into onStartCommand on a service
        // built from it, with started set.
        TunnelService service = Robolectric.buildService(TunnelService.class, shareOn).create().get();
        service.started = true;
        service.onStartCommand(shareOn, 0, 1);
        HotspotSession session = TunnelService.shareManager;
        drain(session);
        // No Wi-Fi Direct: 0.5 s later the session asks the system for a local-only hotspot.
        SystemClock.sleep(600L);
        drain(session);
        assertEquals("lohs", TunnelService.status().protocol);
        assertEquals("starting", TunnelService.status().state);
        // The system's answer: the hotspot is up with its network name and passphrase.
        WifiManager wifi = context.getSystemService(WifiManager.class);
        // Reads the callback proxy WifiManager holds for the pending local-only hotspot request,
        // then calls it as the system would.
        ILocalOnlyHotspotCallback system = ReflectionHelpers.getField(wifi, "mLOHSCallbackProxy");
        system.onHotspotStarted(new SoftApConfiguration.Builder()
                .setWifiSsid(WifiSsid.fromBytes("Geny-LOHS".getBytes()))
                .setPassphrase("secret-pass", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build());
        // Idling the main looper runs whatever the callback posted there, and the drain then runs
        // what reached the session handler.
        ShadowLooper.idleMainLooper();
        drain(session);
        assertTrue(session.localHotspotReservation != null);
        // The address is the host's own: a private IPv4 interface makes it active, else it fails.
        Ipv4Config expected = HotspotSession.selectAddress(HotspotSession.listIpv4Interfaces(),
                session.getActiveInterfaces(), Collections.emptySet(), null);
        if (expected != null) {
            assertEquals("active", TunnelService.status().state);
            assertEquals("Geny-LOHS", TunnelService.status().address);
            // status() reuses its fields: address holds the SSID, uuid the passphrase and token
            // the chosen IPv4 address.
            assertEquals("secret-pass", TunnelService.status().uuid);
            assertEquals(expected.address.getHostAddress(), TunnelService.status().token);
        } else {
            assertEquals("Geny-LOHS", session.p2pSsid);
            assertEquals("secret-pass", session.p2pPassword);
            // 40 retries 250 ms apart, then the code's own error.
            for (int i = 0; i < 45 && !"error".equals(session.status.state); i++) {
                SystemClock.sleep(250L);
                drain(session);
            }
            assertEquals("hotspot_failed", TunnelService.status().username);
            assertEquals("lohs", TunnelService.status().protocol);
        }
        // Off from the same switch: the session stops and gives the hotspot back.
        activity.showPage(3);
        findSwitch(activity.pageFrame).setChecked(false);
        // Start id 2 because this is the switch's second intent; stopping clears shareManager
        // before the call returns.
        service.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 2);
        assertNull(TunnelService.shareManager);
        // Joining the handler thread ensures that the reservation release done on it has finished
        // before the check.
        session.handlerThread.join(5000L);
        assertNull(session.localHotspotReservation);
        assertFalse(TunnelService.status().hasSession);
    }

    @Test
    public void tunnelWatchdogPollsTheShareStatus() throws Exception {
        File lib = tmp.newFolder("lib");
        context.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
        WireGuardStandIn.install(lib);
        // One guest gives the server config written below a peer whose stats can show up.
        PeerConfig guest = WireGuardPeers.addGuest(context, "Tab");
        TunnelService service = Robolectric.buildService(TunnelService.class,
                new Intent(context, TunnelService.class)).create().get();
        service.setState("connected");
        service.startSharing("phone");
        HotspotSession session = TunnelService.shareManager;
        drain(session);
        // A proxy published on a hotspot address: its state file is what the WireGuard program serves.
        String url = "192.168.43.1:51820";
        session.stateFile.getParentFile().mkdirs();
        // The state file gets the server config for the hotspot address, then the URL and poll
        // time are marked under stateLock, the lock the session uses for these fields.
        session.writeStateFile(WireGuardPeers.buildServerConfig(context, url));
        synchronized (session.stateLock) {
            session.stateSavedUrl = url;
            session.lastPollTime = SystemClock.elapsedRealtime();
        }
        File config = tmp.newFile("client.json");
        // The client config only names the state file, through share_path.
        Files.write(config.toPath(), new JSONObject().put("share_path", session.stateFile.getAbsolutePath()).toString().getBytes());
        try {
            service.startWireGuard(config);
            long end = System.currentTimeMillis() + 60000;
            // Waits up to 60 s for the share status poll to record the guest's key in peerStats.
            while (!session.peerStats.containsKey(guest.publicKey) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                if (!service.wireGuardProcess.isAlive()) {
                    // Port 18089 was held by another test run's stand-in: start ours again.
                    service.stopWireGuard();
                    service.startWireGuard(config);
                }
                // One run of the tunnel's 1 s health watchdog, which polls the share status.
                assertTrue(TProxyService.TProxyStartService(config.getAbsolutePath(), 0));
                service.connecting = true;
                // Each round sets connecting and runs TunnelTask kind 2 by hand instead of waiting
                // for its schedule.
                new TunnelTask(service, 2).run();
            }
            // With no handshake, the guest is recorded but not counted, and its rx counter is 0.
            assertEquals("running", session.shareState);
            assertEquals(0, session.peerCount);
            assertEquals(0L, session.peerStats.get(guest.publicKey)[1]);
        } finally {
            // Stops the process and the proxy even when an assertion fails, so later tests find
            // the port free.
            service.stopWireGuard();
            TProxyService.TProxyStopService();
        }
    }
}
