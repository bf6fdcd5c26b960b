/*
 * Runs one sharing session on the device: it starts a local-only hotspot, forms a Wi-Fi Direct
 * group, or (in the "phone" role) waits for a tethered interface, then binds a ProxyServer to the
 * chosen IPv4 address and writes the string from WireGuardPeers.buildServerConfig to a state file.
 * A session counter guards every async step: resetSession bumps sessionId, and runIfCurrent and
 * postGuarded drop work carrying an older id. stateLock guards the proxy, its address, the saved
 * state-file fields and the traffic totals. pollStatus reads the local /share JSON, folds per-peer
 * counters into running totals and sets shareState; stopProxy moves live proxy counters into saved
 * totals so they survive restarts.
 */
package app.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import app.core.support.DispatchingCallback;
import compat.ForegroundCompat;
import net.calnorix.geny.TunnelService;
import tasks.ScheduledTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the hotspot sharing lifecycle.
 */
public final class HotspotSession {
    /**
     * Interface name prefixes that selectAddress never ranks as a proxy address; matching is by
     * startsWith, so "lo" also excludes any name that begins with "lo".
     */
    public static final String[] PROXY_SKIP_PREFIXES = {
        "tun", "p2p", "rmnet", "rev_rmnet", "ccmni", "clat", "v4-", "ppp", "ipsec", "dummy", "lo", "seth", "pdp", "radio",
        "ip6tnl", "sit", "gre",
    };
    /**
     * Names with these prefixes rank as likely hotspot interfaces in selectAddress (rank 0 before
     * the preferred-name adjustment).
     */
    public static final String[] HOTSPOT_IFACE_PREFIXES = {"ap", "swlan", "softap", "wlan", "wifi", "wigig"};
    /**
     * Set elsewhere to the live session; getTotalRefused reads it and returns 0 when it is null.
     */
    public static final AtomicReference<HotspotSession> CURRENT = new AtomicReference<>();

    public final Context context;
    /**
     * Always either "phone" or "geny" after construction; any other input becomes "geny".
     */
    public final String role;
    public final boolean allowConcurrent;
    public final int serverPort;
    public final File stateFile;
    public final HandlerThread handlerThread = new HandlerThread("Geny-share");
    public final Handler handler;
    public final HotspotTask retryWatchdog;

    public final Object stateLock = new Object();
    /**
     * Replaced as a whole object rather than mutated, so a reader on another thread sees either
     * the old or the new status, never a mix.
     */
    public volatile ShareStatus status;
    /**
     * The string last written to stateFile and the URL it was written for; both are empty when no
     * file has been published.
     */
    public String stateSavedSsid = "";
    public String stateSavedUrl = "";
    /**
     * elapsedRealtime when the state file was last written; pollStatus measures the 4-second
     * restart grace period from it.
     */
    public long lastPollTime;

    /**
     * Incremented by resetSession; callbacks and posted tasks capture it and do nothing once it
     * has moved on.
     */
    public int sessionId;
    public WifiManager.LocalOnlyHotspotReservation localHotspotReservation;
    public WifiP2pManager p2pManager;
    public WifiP2pManager.Channel p2pChannel;
    public boolean p2pGroupActive;
    /**
     * Checked before and after each blocking step in startProxy, publishState and pollStatus, so a
     * stop that races with setup still ends with no proxy running.
     */
    public volatile boolean stopped;

    public volatile String shareUrl = "";
    public volatile String shareState = "off";
    /**
     * Maps a peer public key to {last handshake, rx total, tx total, flows, refused total};
     * pollStatus swaps in a new unmodifiable map on each poll instead of editing this one.
     */
    public volatile Map<String, long[]> peerStats = Collections.emptyMap();
    /**
     * Last raw {rx, tx, refused} counters per public key, used to compute deltas; entries for
     * peers that drop out are kept.
     */
    public final HashMap<String, long[]> peerLastSeen = new HashMap<>();
    public volatile int peerCount;
    /**
     * -1 means no earlier reading, so counterDelta counts the first refused_tcp value in full.
     */
    public long lastRefusedCount = -1;
    public String p2pSsid = "";
    public String p2pPassword = "";
    public volatile String interfaceSummary = "";

    // Proxy state.
    public ProxyServer proxyServer;
    public Inet4Address proxyAddress;
    /**
     * Default port placed in the published URL; startProxy sets it back to this value whenever the
     * gateway address changes.
     */
    public int proxyPort = 51820;
    public String hotspotInterfaceName;
    public Inet4Address lastGroupOwnerAddress;
    /**
     * Traffic added by pollStatus from peer deltas; the getTotal methods add it to the saved
     * totals and the live proxy counters.
     */
    public long rxBase;
    public long txBase;
    public long refusedBase;
    /**
     * Counters taken from proxy servers that have been closed, so totals keep growing across proxy
     * restarts.
     */
    public long savedRxTotal;
    public long savedTxTotal;
    public long savedRefusedTotal;
    /**
     * Holds the WireGuardPeers.storeVersion seen by the last publishState call; -1 until the first
     * call.
     */
    public long lastSyncTime = -1;
    public volatile boolean lastProxyFailed;

    public HotspotSession(TunnelService service, String role, boolean allowConcurrent, int serverPort) {
        context = service.getApplicationContext();
        // Normalising the role here lets the rest of the class compare against just the two
        // literals.
        this.role = "phone".equals(role) ? "phone" : "geny";
        this.allowConcurrent = allowConcurrent;
        this.serverPort = serverPort;
        stateFile = new File(new File(context.getFilesDir(), "runtime"), "share.json");
        // The phone role waits for the user to enable tethering, while other roles start
        // immediately; error and address fields start empty with port 0.
        status = new ShareStatus(
            this.role,
            "phone".equals(this.role) ? "waiting_hotspot" : "starting",
            "",
            "",
            "",
            "",
            0
        );
        // The thread has to be started before getLooper, which the Handler and the Wi-Fi Direct
        // channel both depend on.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        retryWatchdog = new HotspotTask(this, 2);
    }

    /**
     * Registering a null receiver returns the current sticky broadcast without subscribing, giving
     * a one-off snapshot of the names in its "tetherArray" extra. Any failure yields an empty set.
     */
    public static HashSet<String> getTetheredInterfaces(Context context) {
        HashSet<String> result = new HashSet<>();
        try {
            IntentFilter filter = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
            Intent sticky;
            if (Build.VERSION.SDK_INT >= 33) {
                // From API 33 a dynamic registration must state whether it is exported, even when
                // the receiver is null.
                sticky = context.registerReceiver(null, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                sticky = context.registerReceiver(null, filter);
            }
            ArrayList<String> tethered = sticky == null ? null : sticky.getStringArrayListExtra("tetherArray");
            if (tethered != null) {
                for (String name : tethered) {
                    if (name != null) {
                        result.add(name);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Removes one pair of surrounding double quotes, so "\"Home\"" becomes Home; a lone quote is
     * left as it is, and null becomes "".
     */
    public static String unquote(String value) {
        if (value == null) {
            return "";
        }
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    // ---------- hotspot start and states ----------

    public static boolean isWifiEnabled(Context context) {
        // Any exception from the system service counts as Wi-Fi off.
        try {
            WifiManager wifi = context.getSystemService(WifiManager.class);
            return wifi != null && wifi.isWifiEnabled();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null when no address qualifies. With preferred "ap0" and tethered {wlan0, ap0},
     * hitting wlan0 first still returns ap0's entry.
     */
    public static Ipv4Config selectAddress(
        ArrayList<Ipv4Config> addresses,
        HashSet<String> activeInterfaces,
        Set<String> tetheredInterfaces,
        String preferredInterface
    ) {
        // A tethered interface wins first, preferring the previously used one.
        for (Ipv4Config config : addresses) {
            if (config.address == null) {
                continue;
            }
            String name = config.label;
            if (tetheredInterfaces.contains(name)
                    && !config.address.isLoopbackAddress()
                    && !config.address.isLinkLocalAddress()
                    && !config.address.isAnyLocalAddress()) {
                // When the first tethered match is not the preferred name, the inner scan looks
                // for a tethered entry carrying that name; the last such entry wins, otherwise the
                // first tethered match is used.
                if (name.equals(preferredInterface)) {
                    return config;
                }
                Ipv4Config preferred = null;
                for (Ipv4Config candidate : addresses) {
                    if (candidate.label.equals(preferredInterface) && tetheredInterfaces.contains(candidate.label)) {
                        preferred = candidate;
                    }
                }
                return preferred != null ? preferred : config;
            }
        }
        // Otherwise rank site-local interfaces by name, lower is better.
        int bestRank = 4;
        Ipv4Config best = null;
        for (Ipv4Config config : addresses) {
            if (config.address == null || !config.address.isSiteLocalAddress()) {
                continue;
            }
            String name = config.label;
            // Interfaces backing a known network are upstreams, not the hotspot side, so they are
            // skipped.
            if (activeInterfaces.contains(name)) {
                continue;
            }
            boolean skip = false;
            for (String prefix : PROXY_SKIP_PREFIXES) {
                if (name.startsWith(prefix)) {
                    skip = true;
                    break;
                }
            }
            if (skip) {
                continue;
            }
            int rank = 2;
            for (int i = 0; i < HOTSPOT_IFACE_PREFIXES.length; i++) {
                if (name.startsWith(HOTSPOT_IFACE_PREFIXES[i])) {
                    rank = 0;
                    break;
                }
            }
            // Example: preferred "swlan0" gives swlan0 rank 0, wlan1 rank 1 and eth0 rank 3; with
            // a null preferred name every rank is raised by one.
            if (!name.equals(preferredInterface)) {
                rank++;
            }
            if (rank < bestRank) {
                best = config;
                bestRank = rank;
            }
        }
        return best;
    }

    /**
     * Synchronized so two concurrent first calls cannot each generate and store a different pair.
     */
    public static synchronized String[] getOrCreateCredentials(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("geny_share", Context.MODE_PRIVATE);
        String ssid = preferences.getString("ssid", "");
        String password = preferences.getString("password", "");
        // Regenerate the pair when it is missing or malformed.
        if (ssid == null || !ssid.matches("DIRECT-GY-Geny-[A-Z0-9]{4}")
                || ssid.getBytes(StandardCharsets.UTF_8).length > 32 || password == null
                || !password.matches("[A-Za-z0-9]{12}")) {
            SecureRandom random = new SecureRandom();
            ssid = "DIRECT-GY-Geny-" + randomString(random, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 4);
            password = randomString(random, "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789", 12);
            preferences.edit().putString("ssid", ssid).putString("password", password).apply();
        }
        return new String[]{ssid, password};
    }

    /**
     * Returns how many listed peers had a handshake in the last 180 seconds. It adds the summed
     * rx/tx deltas to deltas[0] and deltas[1], writes fresh totals into nextStats and updates
     * lastCounters in place.
     */
    public static int updatePeerStats(
        JSONArray peers,
        long now,
        HashMap<String, long[]> lastCounters,
        Map<String, long[]> previousStats,
        HashMap<String, long[]> nextStats,
        long[] deltas
    ) {
        if (peers == null) {
            return 0;
        }
        int connected = 0;
        // At most 256 entries are read; a blank or repeated public key is skipped, so the first
        // entry for a key wins.
        for (int index = 0; index < peers.length() && index < 256; index++) {
            JSONObject peer = peers.optJSONObject(index);
            String publicKey;
            if (peer == null) {
                publicKey = "";
            } else {
                publicKey = peer.optString("public_key");
            }
            if (publicKey.isEmpty() || nextStats.containsKey(publicKey)) {
                continue;
            }
            // Negative or missing fields are clamped to 0 so they cannot lower a total.
            long lastHandshake = Math.max(0L, peer.optLong("last_handshake"));
            long rx = Math.max(0L, peer.optLong("rx"));
            long tx = Math.max(0L, peer.optLong("tx"));
            long flows = Math.max(0L, peer.optLong("flows"));
            long refused = Math.max(0L, peer.optLong("refused"));
            // Raw counters: {rx, tx, refused}.
            long[] counters = lastCounters.get(publicKey);
            // Stats: {last handshake, rx total, tx total, flows, refused total}.
            long[] totals = previousStats.get(publicKey);
            long rxDelta = counterDelta(rx, counters == null ? -1L : counters[0]);
            long txDelta = counterDelta(tx, counters == null ? -1L : counters[1]);
            long refusedDelta = counterDelta(refused, counters == null ? -1L : counters[2]);
            lastCounters.put(publicKey, new long[]{rx, tx, refused});
            long rxTotal = (totals == null ? 0L : totals[1]) + rxDelta;
            long txTotal = (totals == null ? 0L : totals[2]) + txDelta;
            long refusedTotal = (totals == null ? 0L : totals[4]) + refusedDelta;
            nextStats.put(publicKey, new long[]{lastHandshake, rxTotal, txTotal, flows, refusedTotal});
            deltas[0] += rxDelta;
            deltas[1] += txDelta;
            // now and last_handshake must both be in seconds; pollStatus passes epoch seconds.
            if (lastHandshake > 0L && now - lastHandshake < 180L) {
                connected++;
            }
        }
        return connected;
    }

    /**
     * The hotspot callback runs on the main thread and carries localSession, so a later reset
     * makes its result stale.
     */
    public void startHotspot() {
        resetSession();
        // resetSession has just bumped sessionId, so this value identifies this attempt only.
        int localSession = sessionId;
        Context context = this.context;
        WifiManager wifi = context.getSystemService(WifiManager.class);
        if (wifi != null && isHotspotAllowed(context, allowConcurrent)) {
            // Report a Wi-Fi upstream conflict instead of starting the hotspot.
            stopProxy();
            setStatus("geny", "error", "wifi_upstream");
            return;
        }
        setStatus("lohs", "starting", "");
        if (!hasNearbyWifiPermission(context)) {
            fail("permission");
            return;
        }
        // Up to API 32, hotspot and Wi-Fi Direct calls need location services on as well as the
        // permission.
        if (Build.VERSION.SDK_INT <= 32 && !isLocationEnabled(context)) {
            fail("location_off");
            return;
        }
        if (wifi == null) {
            fail("unsupported");
            return;
        }

        wifi.startLocalOnlyHotspot(new LocalHotspotCallback(this, localSession), MainThreadHolder.mainHandler);
    }

    /**
     * Builds the share string outside stateLock because that call may be slow, then checks again
     * under the lock that the same proxy and address are still active before touching the file or
     * the state.
     */
    public void publishState() {
        long syncVersion;
        synchronized (WireGuardPeers.guestLock) {
            syncVersion = WireGuardPeers.storeVersion;
        }
        lastSyncTime = syncVersion;

        ProxyServer server;
        Inet4Address address;
        synchronized (stateLock) {
            server = proxyServer;
            address = server == null ? null : proxyAddress;
        }
        if (address == null || stopped) {
            return;
        }

        // Only a site-local address produces a URL; otherwise shareUrl is cleared and the state
        // becomes "unavailable".
        boolean usable = address.isSiteLocalAddress();
        String url = address.getHostAddress() + ":" + proxyPort;
        String ssid = null;
        if (usable) {
            try {
                ssid = WireGuardPeers.buildServerConfig(context, url);
            } catch (RuntimeException ignored) {
            }
        }
        synchronized (stateLock) {
            if (stopped || proxyServer == null || !address.equals(proxyAddress)) {
                return;
            }
            shareUrl = usable ? url : "";
            if (ssid == null) {
                deleteStateFile();
                shareState = usable ? "off" : "unavailable";
                return;
            }
            // The file is rewritten only when the string changed or the file disappeared, so
            // unchanged polls cost no disk writes.
            if (!ssid.equals(stateSavedSsid) || !stateFile.isFile()) {
                boolean unchangedAddress = url.equals(stateSavedUrl);
                try {
                    writeStateFile(ssid);
                } catch (Exception ignored) {
                    deleteStateFile();
                    shareState = "failed";
                    return;
                }
                stateSavedSsid = ssid;
                stateSavedUrl = url;
                lastPollTime = SystemClock.elapsedRealtime();
                // A running share at the same URL keeps "running"; a new URL or a share that was
                // not running restarts at "starting", or "failed" when the last proxy attempt
                // failed.
                if (!unchangedAddress || !"running".equals(shareState)) {
                    shareState = lastProxyFailed ? "failed" : "starting";
                }
            }
        }
    }

    /**
     * Called on every start, failure and retry; after it returns, callbacks holding the old
     * sessionId are ignored. Each handle is cleared before it is closed, so a nested call finds
     * nothing left to close.
     */
    public void resetSession() {
        sessionId++;
        WifiManager.LocalOnlyHotspotReservation reservation = localHotspotReservation;
        localHotspotReservation = null;
        if (reservation != null) {
            try {
                reservation.close();
            } catch (Throwable ignored) {
            }
        }

        WifiP2pManager.Channel channel = p2pChannel;
        p2pChannel = null;
        if (channel != null) {
            if (p2pGroupActive) {
                try {
                    p2pManager.removeGroup(channel, null);
                } catch (Throwable ignored) {
                }
            }
            // WifiP2pManager.Channel.close exists only from API 27.
            if (Build.VERSION.SDK_INT >= 27) {
                try {
                    channel.close();
                } catch (Throwable ignored) {
                }
            }
        }
        p2pGroupActive = false;
        p2pPassword = "";
        p2pSsid = "";
        hotspotInterfaceName = null;
    }

    /**
     * Collects interface names of every network ConnectivityManager knows about; errors leave the
     * set partly filled or empty.
     */
    public HashSet<String> getActiveInterfaces() {
        HashSet<String> result = new HashSet<>();
        try {
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            if (connectivity != null) {
                Network[] networks = connectivity.getAllNetworks();
                for (Network network : networks) {
                    LinkProperties properties = connectivity.getLinkProperties(network);
                    if (properties != null && properties.getInterfaceName() != null) {
                        result.add(properties.getInterfaceName());
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        return result;
    }

    /**
     * Does nothing if a proxy already serves this address; otherwise it replaces the old proxy,
     * stores the new one under stateLock, sets the status to active and publishes.
     */
    public void startProxy(String mode, Ipv4Config gateway) {
        if (stopped) {
            return;
        }
        synchronized (stateLock) {
            if (proxyServer != null && gateway.address.equals(proxyAddress)) {
                return;
            }
        }
        stopProxy();
        ProxyServer server = new ProxyServer(gateway.address, gateway.prefixLength, serverPort);
        server.pacEnabled = false;
        server.sharingState = new HotspotStateTask(this, 1);
        try {
            server.start();
        } catch (IOException | RuntimeException startup) {
            try {
                server.close();
            } catch (Throwable ignored) {
            }
            fail("proxy_failed");
            return;
        }
        synchronized (stateLock) {
            proxyServer = server;
            proxyAddress = gateway.address;
        }
        // stop may have run while the server was starting; closing it here keeps stop in force.
        if (stopped) {
            stopProxy();
            return;
        }
        status = new ShareStatus(
            mode,
            "active",
            "",
            p2pSsid,
            p2pPassword,
            gateway.address.getHostAddress(),
            server.httpPort
        );
        // A new gateway address resets the published port and the failure flag; the same address
        // keeps both.
        if (!gateway.address.equals(lastGroupOwnerAddress)) {
            lastGroupOwnerAddress = gateway.address;
            proxyPort = 51820;
            lastProxyFailed = false;
        }
        publishState();
    }

    /**
     * Reads the counters after close and folds them into the saved totals before dropping the
     * reference, so getTotalRx and getTotalTx never go down across a restart.
     */
    public void stopProxy() {
        synchronized (stateLock) {
            deleteStateFile();
            shareUrl = "";
            if (proxyServer != null) {
                try {
                    proxyServer.close();
                } catch (Throwable ignored) {
                }
                savedRxTotal += proxyServer.uploadBytes.get();
                savedTxTotal += proxyServer.downloadBytes.get();
                savedRefusedTotal += proxyServer.rejectedCount.get();
                proxyServer = null;
                proxyAddress = null;
            }
        }
    }

    /**
     * Rx maps to the proxy's uploadBytes and tx to downloadBytes; reading under stateLock keeps
     * the sum consistent with a concurrent stopProxy.
     */
    public long getTotalRx() {
        synchronized (stateLock) {
            return savedRxTotal + rxBase + (proxyServer == null ? 0 : proxyServer.uploadBytes.get());
        }
    }

    public long getTotalTx() {
        synchronized (stateLock) {
            return savedTxTotal + txBase + (proxyServer == null ? 0 : proxyServer.downloadBytes.get());
        }
    }

    public static long getTotalRefused() {
        HotspotSession current = CURRENT.get();
        if (current == null) {
            return 0L;
        }
        synchronized (current.stateLock) {
            return current.savedRefusedTotal + current.refusedBase
                + (current.proxyServer == null ? 0L : current.proxyServer.rejectedCount.get());
        }
    }

    /**
     * Example: last 1000, now 1500 gives 500; now 200 after a counter reset gives 200; with no
     * previous value (-1) the whole total counts.
     */
    public static long counterDelta(long total, long lastTotal) {
        if (lastTotal >= 0 && total >= lastTotal) {
            return total - lastTotal;
        }
        return total;
    }

    /**
     * Touches the disk only when something was published or a file exists, but always clears the
     * saved string and URL so publishState writes again later. Callers hold stateLock.
     */
    public void deleteStateFile() {
        if (!stateSavedSsid.isEmpty() || stateFile.exists()) {
            stateFile.delete();
            // Removes a crash-window temp safely.
            new File(stateFile.getParentFile(), "share.json.tmp").delete();
        }
        stateSavedSsid = "";
        stateSavedUrl = "";
    }

    public void writeStateFile(String ssid) throws ErrnoException, IOException {
        // The temp file sits in the same directory as the target so renameTo replaces it in one
        // step within the same filesystem.
        File temporary = new File(stateFile.getParentFile(), "share.json.tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            // Owner-only, synced, then rename: readers never see a torn file.
            Os.chmod(temporary.getAbsolutePath(), 0600);
            output.write(ssid.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        // On a failed rename the temp file is removed and IOException is thrown, which
        // publishState turns into the "failed" state.
        if (!temporary.renameTo(stateFile)) {
            temporary.delete();
            throw new IOException();
        }
    }

    /**
     * Phone-role step: picks an address, preferring the tethered interface used last time, and
     * starts or stops the proxy to match.
     */
    public void selectUpstream() throws SocketException {
        ArrayList<Ipv4Config> candidates = listIpv4Interfaces();
        HashSet<String> activeInterfaces = getActiveInterfaces();
        Set<String> tethered = getTetheredInterfaces(context);
        Ipv4Config best = selectAddress(candidates, activeInterfaces, tethered, hotspotInterfaceName);
        StringBuilder summary = new StringBuilder();
        if (best == null) {
            for (Ipv4Config candidate : candidates) {
                if (summary.length() > 0) {
                    summary.append(", ");
                }
                summary.append(candidate.label)
                    .append(' ')
                    .append(candidate.address.getHostAddress())
                    .append('/')
                    .append(candidate.prefixLength);
            }
        }
        interfaceSummary = summary.toString();
        if (best != null) {
            hotspotInterfaceName = best.label;
            startProxy("phone", best);
            return;
        }
        boolean idle;
        synchronized (stateLock) {
            idle = proxyServer == null;
        }
        // Already idle and waiting, so it returns without replacing status again.
        if (idle && "waiting_hotspot".equals(status.state)) {
            return;
        }
        stopProxy();
        setStatus("phone", "waiting_hotspot", "");
    }

    /**
     * Runs the Wi-Fi Direct path; callbacks are delivered on handlerThread because the channel is
     * initialised with its looper.
     */
    public void startP2p() {
        resetSession();
        int localSession = sessionId;
        setStatus("geny", "starting", "");
        Context context = this.context;
        if (!hasNearbyWifiPermission(context)) {
            fail("permission");
            return;
        }
        try {
            p2pManager = context.getSystemService(WifiP2pManager.class);
            // Missing Wi-Fi Direct support is retried instead of failed, so a service that appears
            // late can still be used.
            if (p2pManager == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
                retryLater();
                return;
            }
            if (!isWifiEnabled(context)) {
                fail("wifi_off");
                return;
            }
            WifiP2pManager.Channel channel = p2pManager.initialize(
                context,
                handlerThread.getLooper(),
                new ChannelDisconnectListener(this, localSession)
            );
            p2pChannel = channel;
            if (channel == null) {
                retryLater();
                return;
            }
            p2pManager.requestGroupInfo(channel, new GroupInfoCallback2(this, localSession));
        } catch (Throwable ignored) {
            retryLater();
        }
    }

    /**
     * A null channel means the session was reset, so it schedules a retry instead of querying.
     */
    public void requestP2pInfo(int localSession, int delayCount) {
        WifiP2pManager.Channel channel = p2pChannel;
        if (channel == null) {
            retryLater();
            return;
        }
        p2pManager.requestConnectionInfo(channel, new P2pInfoListener(localSession, delayCount, channel, this));
    }

    /**
     * Local-only-hotspot path: with no tethered set and no preferred name only site-local ranking
     * applies. Below 40 attempts it posts RetryTask 250 ms later with the current count; at 40 it
     * fails.
     */
    public void resolveHotspot(int localSession, int resolveAttempts) throws SocketException {
        ArrayList<Ipv4Config> candidates = listIpv4Interfaces();
        HashSet<String> activeInterfaces = getActiveInterfaces();
        Ipv4Config best = selectAddress(candidates, activeInterfaces, Collections.emptySet(), null);
        if (best != null) {
            hotspotInterfaceName = best.label;
            startProxy("lohs", best);
            return;
        }
        if (resolveAttempts < 40) {
            postGuarded(localSession, 250L, new RetryTask(this, localSession, resolveAttempts, 1));
            return;
        }
        fail("hotspot_failed");
    }

    /**
     * Only the current, unstopped session runs the action; any throwable becomes
     * fail("hotspot_failed") unless the session has stopped, and errors from fail itself are
     * swallowed.
     */
    public void runIfCurrent(int localSession, ThrowingRunnable action) {
        if (localSession != sessionId || stopped) {
            return;
        }
        try {
            action.run();
        } catch (Throwable ignored) {
            if (!stopped) {
                try {
                    fail("hotspot_failed");
                } catch (Throwable ignored2) {
                }
            }
        }
    }

    /**
     * Runs on handlerThread; ScheduledTask receives the session id so it can skip a delayed action
     * that has gone stale.
     */
    public void postGuarded(int localSession, long delay, ThrowingRunnable action) {
        handler.postDelayed(new ScheduledTask(this, action, localSession, 3), delay);
    }

    public void setStatus(String mode, String state, String error) {
        status = new ShareStatus(mode, state, error, "", "", "", 0);
    }

    /**
     * Keeps the current mode so the error is reported against the path that failed.
     */
    public void fail(String error) {
        stopProxy();
        resetSession();
        setStatus(status.mode, "error", error);
    }

    /**
     * Resets first so sessionId is the new value, which makes the posted task current when it runs
     * 500 ms later.
     */
    public void retryLater() {
        stopProxy();
        resetSession();
        postGuarded(sessionId, 500L, new HotspotStateTask(this, 3));
    }

    /**
     * From API 29 the group uses fixed stored credentials, on the 2.4 GHz band when goIntent is
     * below 2 and automatic otherwise. Earlier versions let the system choose, so p2pSsid and
     * p2pPassword stay empty.
     */
    public void startP2pGroup(int localSession, int goIntent) {
        WifiP2pManager.Channel channel = p2pChannel;
        HotspotActionListener listener = new HotspotActionListener(localSession, goIntent, channel, this);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                String[] credentials = getOrCreateCredentials(context);
                p2pSsid = credentials[0];
                p2pPassword = credentials[1];
                WifiP2pManager manager = p2pManager;
                WifiP2pManager.Channel groupChannel = p2pChannel;
                ForegroundCompat.prepare();
                manager.createGroup(
                    groupChannel,
                    ForegroundCompat.newConfigBuilder()
                        .setNetworkName(credentials[0])
                        .setPassphrase(credentials[1])
                        .setGroupOperatingBand(goIntent < 2
                            ? WifiP2pConfig.GROUP_OWNER_BAND_2GHZ
                            : WifiP2pConfig.GROUP_OWNER_BAND_AUTO)
                        .build(),
                    listener
                );
            } else {
                p2pManager.createGroup(channel, listener);
            }
        } catch (Throwable ignored) {
            retryLater();
        }
    }

    // ---------- status polling ----------

    public void pollStatus() {
        String listen;
        long sharingStartedAt;
        synchronized (stateLock) {
            listen = stateSavedUrl;
            sharingStartedAt = lastPollTime;
        }
        if (stopped || listen.isEmpty()) {
            peerCount = 0;
            return;
        }
        JSONObject status;
        try {
            status = TunnelHelper.fetchLocalJson("/share", 1000);
        } catch (Throwable ignored) {
            return;
        }
        try {
            String statusListen = status.optString("listen");
            // A response without a listen value counts as this session; a different value means it
            // describes another URL.
            boolean sameSession = statusListen.isEmpty() || statusListen.equals(listen);
            boolean running = sameSession && Boolean.TRUE.equals(status.opt("running"));
            // Epoch seconds, matching the last_handshake unit compared in updatePeerStats.
            long updateTime = System.currentTimeMillis() / 1000L;
            HashMap<String, long[]> next = new HashMap<>();
            long[] connectionDeltas = new long[2];
            int connected = updatePeerStats(
                status.optJSONArray("peers"),
                updateTime,
                peerLastSeen,
                peerStats,
                next,
                connectionDeltas
            );
            long rejected = Math.max(0L, status.optLong("refused_tcp"));
            long refused = counterDelta(rejected, lastRefusedCount);
            lastRefusedCount = rejected;
            HashMap<String, long[]> publicStats = next;
            peerStats = Collections.unmodifiableMap(publicStats);
            peerCount = connected;
            // Traffic deltas are always added, but shareState is set only if the published URL has
            // not changed during the fetch.
            synchronized (stateLock) {
                rxBase += connectionDeltas[0];
                txBase += connectionDeltas[1];
                refusedBase += refused;
                if (!listen.equals(stateSavedUrl)) {
                    return;
                }
                shareState = running ? "running" : (lastProxyFailed ? "failed" : "starting");
            }
            // Not running for over 4 seconds after publishing, with no known proxy failure,
            // triggers a background restart attempt for this URL.
            if (!running && sameSession && !lastProxyFailed && SystemClock.elapsedRealtime() - sharingStartedAt > 4000L) {
                handler.post(new BackgroundTask(this, listen, 10));
            }
            // Guest updates need an explicit listen match, not an empty one.
            if (running && statusListen.equals(listen)) {
                for (PeerConfig peer : WireGuardPeers.loadGuests(context)) {
                    if (WireGuardPeers.isItemMapped(peer, publicStats, listen)) {
                        WireGuardPeers.updateGuest(context, peer.n, new DispatchingCallback(publicStats, listen, 10));
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    // ---------- network helpers ----------

    public static ArrayList<Ipv4Config> listIpv4Interfaces() throws SocketException {
        // Lists every IPv4 address on interfaces that are up and not loopback; an interface whose
        // state cannot be read is skipped.
        ArrayList<Ipv4Config> candidates = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces == null) {
            return candidates;
        }
        for (NetworkInterface networkInterface : Collections.list(interfaces)) {
            try {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
            } catch (SocketException ignored) {
                continue;
            }
            for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                if (address.getAddress() instanceof Inet4Address) {
                    candidates.add(new Ipv4Config(
                        networkInterface.getName(),
                        (Inet4Address) address.getAddress(),
                        address.getNetworkPrefixLength()
                    ));
                }
            }
        }
        return candidates;
    }

    /**
     * Matches by address when one is given, otherwise by interface name; returns the first match
     * or null.
     */
    public static Ipv4Config findInterface(Inet4Address address, String expectedName) throws SocketException {
        for (Ipv4Config config : listIpv4Interfaces()) {
            boolean matches = address != null
                ? config.address.equals(address)
                : config.label.equals(expectedName);
            if (matches) {
                return config;
            }
        }
        return null;
    }

    public static boolean isLocationEnabled(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                LocationManager manager = context.getSystemService(LocationManager.class);
                return manager != null && manager.isLocationEnabled();
            }
            return Settings.Secure.getInt(
                context.getContentResolver(),
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF
            ) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Throwable ignored) {
            // If the check itself fails, location counts as on so setup is not blocked by the
            // check alone.
            return true;
        }
    }

    public static boolean isHotspotAllowed(Context context, boolean allowConcurrent) {
        boolean concurrent;
        if (Build.VERSION.SDK_INT >= 30 && allowConcurrent) {
            try {
                WifiManager wifi = context.getSystemService(WifiManager.class);
                concurrent = wifi != null && wifi.isStaApConcurrencySupported();
            } catch (Throwable ignored) {
                concurrent = false;
            }
        } else {
            concurrent = false;
        }
        // True only when allowConcurrent is set and the device does not report station/AP
        // concurrency on API 30 or later; startHotspot then stops with "wifi_upstream".
        return !(!allowConcurrent || (Build.VERSION.SDK_INT >= 30 && concurrent));
    }

    /**
     * API 33 and later use NEARBY_WIFI_DEVICES; earlier versions need fine location for the same
     * Wi-Fi calls.
     */
    public static boolean hasNearbyWifiPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.checkSelfPermission("android.permission.NEARBY_WIFI_DEVICES") ==
                PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each character is drawn on its own with nextInt(alphabet.length()), so every character of
     * the alphabet is equally likely.
     */
    public static String randomString(SecureRandom random, String alphabet, int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            builder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return builder.toString();
    }

}
