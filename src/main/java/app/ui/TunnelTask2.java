/*
 * Runs one of three tunnel jobs chosen by mode: 0 connects, 1 shuts the service down, and any
 * other value renews the session. Connecting prepares a private runtime directory and fetches the
 * session through DeviceAuth. It then waits for a network, starts WireGuard and verifies
 * readiness, after which it establishes the VpnService interface and hands its descriptor to
 * TProxyService. On success it schedules a one-second TunnelTask and a 60-second renewal instance
 * of this class on the service's scheduler. On any failure it records the error and shuts the
 * service down.
 */
package app.ui;

import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;
import android.system.Os;

import compat.ForegroundCompat;

import hev.htproxy.TProxyService;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.calnorix.geny.TunnelService;

import org.json.JSONObject;

/** Connects the tunnel (mode 0), shuts it down (mode 1) or renews its session (other modes). */
public final class TunnelTask2 implements Runnable {
    public final int mode;
    public final TunnelService service;
    /**
     * Read differently per mode: passed to getSession as the Wi-Fi flag when connecting, to
     * shutdown for mode 1, and to renewSession for renewal.
     */
    public final boolean force;

    public TunnelTask2(TunnelService service, boolean force, int mode) {
        this.mode = mode;
        this.service = service;
        this.force = force;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                TunnelService service = this.service;
                boolean forceWifi = force;
                // Start time in elapsed-realtime milliseconds; status messages report whole
                // elapsed seconds, e.g. 12500 ms becomes 12.
                long t0 = SystemClock.elapsedRealtime();
                // Verification result reported in the status message.
                JSONObject verifiedInfo = null;
                // Stays empty unless the session carries a lapsed reason; then the first renewal
                // runs after 1 s instead of 60, and a plain IOException failure is reported as a
                // MessageException with this reason.
                String lapsedReason = "";
                // Cleared first, so a flag seen in the catch block was set during this run.
                DeviceAuth.signingKeyInvalid = false;
                try {
                    // With a debugger attached, the connect marks TunnelHelper running and aborts
                    // through the common failure path.
                    if (UpdateHelper.isDebuggerAttached()) { TunnelHelper.running = true; throw new java.io.IOException(); }
                    File configDir = new File(service.getFilesDir(), "runtime");
                    service.workDir = configDir;
                    if (!configDir.isDirectory() && !configDir.mkdirs()) {
                        throw new java.io.IOException();
                    }
                    // Restricts the runtime directory to owner read, write and execute (octal
                    // 0700) before any config is written into it.
                    Os.chmod(configDir.getAbsolutePath(), 0700);
                    DeviceAuth auth = new DeviceAuth(service);
                    JSONObject session = auth.getSession(forceWifi);
                    // The lapsed and client entries are stripped, so the remaining session JSON
                    // becomes the client config text reused on every attempt.
                    lapsedReason = session.optString("lapsed");
                    session.remove("lapsed");
                    // Defaults to 256 when the session has no max_connections.
                    service.maxConnections = session.optInt("max_connections", 256);
                    JSONObject subObj = DeviceAuth.getSubscription();
                    // Without a subscription the period id falls back to 0; updatedAt is copied
                    // only when the effective status at the current Unix second blocks access.
                    service.periodId = subObj == null ? 0 : subObj.optLong("period_id");
                    if (subObj != null && UpdateHelper.isAccessBlocked(UpdateHelper.getEffectiveStatus(subObj, System.currentTimeMillis() / 1000))) {
                        service.updatedAt = subObj.optLong("updated_at");
                    }
                    JSONObject clientObj = session.getJSONObject("client");
                    session.remove("client");
                    service.setState("network");
                    File protectSocket = new File(service.workDir, "protect.sock");
                    String forfaitRules = protectSocket.getAbsolutePath();
                    File shareFile = new File(service.workDir, "share.json");
                    // Any share file from an earlier run is removed; a failed delete is ignored.
                    shareFile.delete();
                    // The protect server listens on protect.sock, and the same path goes into
                    // every client config written below.
                    service.startProtectServer(forfaitRules);
                    String clientConfig = session.toString();
                    boolean wifiAvailable = service.hasWifi();
                    boolean preferWifi = false;
                    // Wi-Fi is tried first only when the stored wifi_wins streak has reached 2; an
                    // unreadable preference counts as no streak.
                    if (wifiAvailable) {
                        boolean wifiStreak;
                        try {
                            wifiStreak = service.getSharedPreferences("geny_tunnel", Context.MODE_PRIVATE)
                                    .getInt("wifi_wins", 0) >= 2;
                        } catch (RuntimeException e) {
                            wifiStreak = false;
                        }
                        preferWifi = wifiStreak;
                    }
                    // At most two passes: the retry branch needs strictReady to be false, which is
                    // possible only when attempt is 0. The loop ends by return or throw.
                    for (int attempt = 0; ; attempt++) {
                        service.preferWifi = preferWifi;
                        boolean falseFallback = attempt == 0;
                        // The first network wait allows 20 s and enables the fallback flag; the
                        // retry waits 10 s without it.
                        long timeoutMs = attempt == 0 ? 20000 : 10000;
                        Network network = service.awaitNetwork(timeoutMs, preferWifi, falseFallback);
                        service.checkCancelled();
                        NetworkCapabilities caps = service.connectivityManager.getNetworkCapabilities(network);
                        boolean onWifi = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        service.onWifi = onWifi;
                        service.localAddress = service.ipv4Address(network);
                        // A fresh copy is parsed on each attempt, so every attempt starts from the
                        // same session text.
                        JSONObject config = new JSONObject(clientConfig);
                        // The carrier id is looked up only off Wi-Fi; on Wi-Fi an empty string is
                        // passed.
                        String carrier = onWifi ? "" : DeviceAuth.getCarrierId(service);
                        File forfaitConfig = TunnelHelper.writeClientConfig(network, service.workDir, carrier, service.localAddress, forfaitRules, config);
                        service.checkCancelled();
                        service.startWireGuard(forfaitConfig);
                        service.setState("verifying");
                        // Decides whether a failed verification may switch transports: true on the
                        // retry, on Wi-Fi unless Wi-Fi was preferred and mobile data exists, and
                        // on mobile unless Wi-Fi is available. Example: a first attempt on mobile
                        // with Wi-Fi up gives false, so waitUntilReady gets 25 instead of 0, and a
                        // failure retries with Wi-Fi preferred.
                        boolean strictReady = attempt > 0
                                || (onWifi ? (!preferWifi || !service.hasMobileData()) : !service.hasWifi());
                        AtomicReference<JSONObject> verified = new AtomicReference<>();
                        try {
                            service.waitUntilReady(clientObj, verified, strictReady ? 0 : 25);
                        } catch (java.io.IOException tunnelError) {
                            // Only an exact IOException (not a subclass) on a non-strict attempt
                            // retries, and only if no verified result already reports the tunnel
                            // ready; WireGuard is stopped first and the other transport is then
                            // preferred.
                            if (!strictReady && tunnelError.getClass() == java.io.IOException.class
                                    && !(verified.get() != null && TunnelHelper.isTunnelReady(verified.get()))) {
                                // Retry once on the other transport.
                                service.checkCancelled();
                                service.stopWireGuard();
                                preferWifi = !onWifi;
                                service.setState("network");
                                continue;
                            }
                            throw tunnelError;
                        } finally {
                            // Kept even when verification throws, so the failure status can
                            // include whatever was verified.
                            verifiedInfo = verified.get();
                        }
                        // A successful Wi-Fi retry raises the streak, capped at 2: 0 becomes 1, 1
                        // becomes 2, and 2 stays 2. Two such wins make the next connect start on
                        // Wi-Fi.
                        if (attempt > 0 && onWifi) {
                            int streak;
                            try {
                                streak = service.getSharedPreferences("geny_tunnel", Context.MODE_PRIVATE)
                                        .getInt("wifi_wins", 0);
                            } catch (RuntimeException e) {
                                streak = 0;
                            }
                            try {
                                service.getSharedPreferences("geny_tunnel", Context.MODE_PRIVATE).edit()
                                        .putInt("wifi_wins", Math.min(2, streak + 1)).apply();
                            } catch (RuntimeException sharedWriteError) {
                                // Preference errors are ignored.
                            }
                        } else {
                            try {
                                // A mobile connection resets the streak when it came from a retry
                                // or when Wi-Fi had been available; a first-attempt Wi-Fi success
                                // leaves the streak unchanged.
                                if (!onWifi && (attempt > 0 || wifiAvailable)) {
                                    service.getSharedPreferences("geny_tunnel", Context.MODE_PRIVATE).edit()
                                            .putInt("wifi_wins", 0).apply();
                                }
                            } catch (RuntimeException sharedWriteError) {
                                // Preference errors are ignored.
                            }
                        }
                        service.checkCancelled();
                        File proxyConfig = TunnelHelper.writeForfaitConfig(service.workDir, clientObj);
                        // Declares the chosen network as the VPN's underlying network before the
                        // interface is built.
                        service.setUnderlyingNetworks(new Network[]{network});
                        VpnService.Builder builder = service.new Builder().setSession("Geny")
                                .setMtu(TunnelHelper.readIntInRange(clientObj, "mtu", 576, 1420))
                                .addAddress(TunnelHelper.readIpv4Address(clientObj, "tun_address"),
                                        TunnelHelper.readIntInRange(clientObj, "tun_prefix", 8, 32))
                                .addRoute("0.0.0.0", 0)
                                .addDnsServer(TunnelHelper.readIpv4Address(clientObj, "dns_address"))
                                .setBlocking(false);
                        // The metered flag needs API 29; the tunnel is marked metered exactly when
                        // it is not on Wi-Fi.
                        if (Build.VERSION.SDK_INT >= 29) {
                            ForegroundCompat.setMetered(builder, !onWifi);
                        }
                        // establish returns null when the interface cannot be created;
                        // onEstablishFailed and checkCancelled then run before the generic
                        // IOException is thrown.
                        if ((service.vpnInterface = builder.establish()) == null) {
                            service.onEstablishFailed();
                            service.checkCancelled();
                            throw new java.io.IOException();
                        }
                        service.checkCancelled();
                        // tproxyRunning records whether the native proxy started on the tun
                        // descriptor; false aborts the connect.
                        if (!(service.tproxyRunning = TProxyService.TProxyStartService(proxyConfig.getAbsolutePath(),
                                service.vpnInterface.getFd()))) {
                            throw new java.io.IOException();
                        }
                        // Make sure the proxy keeps running for a short while after start.
                        for (int check = 0; check < 3; check++) {
                            // Three checks 100 ms apart, so the proxy must stay up for about 300
                            // ms.
                            Thread.sleep(100);
                            service.checkCancelled();
                            if (!TProxyService.TProxyIsRunning()) {
                                throw new java.io.IOException();
                            }
                        }
                        TunnelHelper.statusCode = 1;
                        // The status combines the verified result with the whole seconds elapsed
                        // since t0.
                        TunnelHelper.statusMessage = TunnelHelper.formatStatus(verified.get(), (SystemClock.elapsedRealtime() - t0) / 1000);
                        service.setState("connected");
                        service.setWakeLock(false);
                        // Secrets are deleted and established is set only after the proxy checks
                        // pass.
                        service.delete_secrets();
                        service.established = true;
                        service.registerNetworkMonitor();
                        // Periodic status checks and session renewal.
                        service.scheduler.scheduleWithFixedDelay(new TunnelTask(service, 2), 1, 1, TimeUnit.SECONDS);
                        // Renewal reuses this class with mode 2 and the original force flag; the
                        // first run waits 60 s, or 1 s when the session reported a lapsed reason,
                        // and then repeats every 60 s.
                        service.scheduler.scheduleWithFixedDelay(new TunnelTask2(service, forceWifi, 2),
                                lapsedReason.isEmpty() ? 60 : 1, 60, TimeUnit.SECONDS);
                        return;
                    }
                } catch (Exception | LinkageError e0) {
                    Throwable error = e0;
                    // A BaseIOException failure triggers a best-effort device sync whose own
                    // errors are dropped.
                    if (error instanceof BaseIOException) {
                        try { new DeviceAuth(service).syncDevice(); } catch (Exception ignored) {}
                    }
                    TunnelHelper.statusMessage = TunnelHelper.formatStatus(verifiedInfo, (SystemClock.elapsedRealtime() - t0) / 1000);
                    // Only an exact IOException is rewrapped: a flagged signing key gives an
                    // IoWrapperException, otherwise a lapsed reason gives a MessageException;
                    // subclasses keep their own type.
                    if (DeviceAuth.signingKeyInvalid && error.getClass() == java.io.IOException.class) error = new IoWrapperException(null);
                    else if (!lapsedReason.isEmpty() && error.getClass() == java.io.IOException.class) error = new MessageException(lapsedReason);
                    TunnelHelper.recordError(error);
                    // True only when no stop was already under way. Stopping is then set, so later
                    // renewal runs exit early, and this value is passed to shutdown.
                    boolean noStopRequested = !service.stopping.get();
                    service.stopping.set(true);
                    service.shutdown(noStopRequested);
                    return;
                }
            }
            case 1 -> {
                TunnelService service = this.service;
                boolean force = this.force;
                service.shutdown(force);
            }
            default -> {
                TunnelService service = this.service;
                boolean queued = this.force;
                // Renewal is skipped once a shutdown has begun.
                if (service.stopping.get()) return;
                try {
                    new DeviceAuth(service).renewSession(queued);
                } catch (BaseIOException e) {
                    // A BaseIOException from renewal is recorded, then followed by a best-effort
                    // device sync and stop(true).
                    TunnelHelper.recordError(e);
                    try { new DeviceAuth(service).syncDevice(); } catch (Exception ignored) {}
                    service.stop(true);
                } catch (Exception e) {
                    // Other failures leave the tunnel running; the next interval tries again.
                }
            }
        }
    }
}
