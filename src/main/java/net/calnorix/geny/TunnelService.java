/*
 * Runs a VPN service that launches a native helper process with a generated client config, polls
 * that helper's local /ready and /health endpoints, and publishes progress through static fields
 * guarded by GENY_STATE_LOCK and an ongoing notification. Intents arrive in onStartCommand, which
 * resets counters, goes foreground and queues a TunnelTask2 on the single-thread executor. connect
 * picks a cached session config, writes the client config, starts the helper and waits for
 * readiness before reporting connected. stop marks stopping once and queues a second TunnelTask2
 * on the same executor, while shutdown runs once and releases sharing, tproxy, the VPN descriptor,
 * the process, the protect socket, callbacks, the wake lock and cached files, in that order.
 * Sharing sessions use the static shareManager, HotspotSession.CURRENT and
 * WireGuardPeers.changeListener slots, which startSharing sets and stopSharing clears.
 */
package net.calnorix.geny;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import b2.SpeedTestTask;

import hev.htproxy.TProxyService;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import compat.ForegroundCompat;

import app.ui.PositionException;
import app.ui.WireGuardPeers;
import app.ui.TunnelTask;
import app.ui.TunnelTask2;
import app.ui.NetworkWaitCallback;
import app.ui.NetworkIoException;
import app.ui.DeviceAuth;
import app.ui.HotspotTask;
import app.ui.TunnelStatus;
import app.ui.HotspotException;
import app.ui.BackgroundTask;
import app.ui.NetworkStateCallback;
import app.ui.UpdateHelper;
import app.ui.TunnelHelper;
import app.ui.HotspotSession;
import app.ui.ErrorMessages;

public final class TunnelService extends VpnService {
    /**
     * startForeground and notify share this channel and id, so each update replaces the one
     * ongoing notification.
     */
    private static final String GENY_NOTIFICATION_CHANNEL = "geny_connection";
    private static final int GENY_NOTIFICATION_ID = 77;

    /**
     * onStartCommand handles these actions, and the notification's Disconnect and Stop sharing
     * buttons send ACTION_STOP and ACTION_SHARE_OFF back to this service.
     */
    private static final String ACTION_START = "net.calnorix.geny.START";
    private static final String ACTION_STOP = "net.calnorix.geny.STOP";
    private static final String ACTION_TEST = "net.calnorix.geny.TEST";
    private static final String ACTION_SHARE_ON = "net.calnorix.geny.SHARE_ON";
    private static final String ACTION_SHARE_OFF = "net.calnorix.geny.SHARE_OFF";

    private static final String GENY_STATE_ERROR = "error";
    private static final String GENY_STATE_DISCONNECTED = "disconnected";
    private static final String GENY_STATE_STARTING = "starting";

    /**
     * After a revocation, shutdown looks for another VPN for up to this many milliseconds, counted
     * from revokedAt.
     */
    private static final long SHUTDOWN_VERIFY_MS = 4000L;
    /**
     * scheduleNetworkSwitch runs TunnelTask mode 4 after this many seconds.
     */
    private static final long BACKGROUND_RECONNECT_DELAY_SECONDS = 1L;
    /**
     * Read timeout for /health probes in the second phase of waitUntilReady. /ready probes use
     * 2000 ms.
     */
    private static final long HEALTH_PROBE_READ_TIMEOUT_MS = 9000L;

    /**
     * shutdown uses this as stopSharing's wait, and startSharing delays a replacing session's
     * first task by this much.
     */
    private static final long SHARE_RESET_GRACE_MS = 1500L;
    /**
     * Poll interval for the awaitNetwork and waitUntilReady loops.
     */
    private static final long NETWORK_POLL_MS = 100L;
    /**
     * Seconds to wait for the helper to exit after destroy() before destroyForcibly() is used.
     */
    private static final long EXIT_WAIT_SECONDS = 2L;
    /**
     * If the requested cellular network gives no usable IPv4 address within this many
     * milliseconds, awaitNetwork tries candidateNetworks when fallback is allowed.
     */
    private static final long DEFAULT_NETWORK_STALE_MS = 5000L;

    /**
     * Written only through setState, under GENY_STATE_LOCK.
     */
    public static String connectionState = GENY_STATE_DISCONNECTED;
    public static boolean testRunning;
    /**
     * These four totals are reset under the lock on each accepted ACTION_START. stopSharing adds
     * each stopped session's totals to the shared pair.
     */
    public static long tunnelRxTotal;
    public static long tunnelTxTotal;
    public static long sharedRxTotal;
    public static long sharedTxTotal;
    /**
     * Written by startSharing and detached by stopSharing under GENY_STATE_LOCK. It is volatile
     * because startSharing reads it without the lock.
     */
    public static volatile HotspotSession shareManager;
    public static final Object GENY_STATE_LOCK = new Object();
    public Thread protectorThread;
    /**
     * Closed in shutdown. Closing it releases the VPN interface.
     */
    public ParcelFileDescriptor vpnInterface;
    public PowerManager.WakeLock wakeLock;
    public PowerManager powerManager;
    public int retryCount;
    public boolean started;
    /**
     * True between startForeground and stopForeground. setState and updateShareNotification post a
     * notification only while it is set.
     */
    public boolean foreground;
    /**
     * shutdown calls TProxyStopService only when this is set.
     */
    public boolean tproxyRunning;
    public File workDir;
    public long periodId;
    public volatile boolean onWifi;
    /**
     * elapsedRealtime of a revocation or failed establish, and 0 otherwise. A nonzero value
     * enables shutdown's wait for another VPN.
     */
    public volatile long revokedAt;
    public ConnectivityManager connectivityManager;
    public NetworkWaitCallback networkRequestCallback;
    public volatile Network underlyingNetwork;
    public volatile String localAddress;
    /**
     * candidateNetworks tries this first. awaitNetwork clears it when it drops the previous
     * request callback.
     */
    public volatile Network candidateNetwork;
    public NetworkStateCallback networkMonitor;
    /**
     * While established, a networkLost flag makes waitUntilReady fail, and abortConnection goes
     * through stop(true).
     */
    public volatile boolean established;
    public volatile boolean connecting;
    public volatile boolean networkLost;
    public int failureCount;
    /**
     * Comes from the START intent and is connect's first choice when it looks up a cached session.
     */
    public volatile boolean wifiRequested;
    /**
     * Chooses which transport candidateNetworks moves to the front.
     */
    public volatile boolean preferWifi;
    /**
     * Volatile because stop and abortConnection destroy it from other threads while connect or
     * waitUntilReady use it.
     */
    public volatile Process wireGuardProcess;
    public volatile LocalServerSocket protectServer;
    public LocalSocket protectSocket;
    public String lastShareText = "";
    /**
     * Taken from the session config's max_connections, with 256 when absent, and passed to each
     * new HotspotSession.
     */
    public volatile int maxConnections = 256;
    /**
     * One worker thread runs the start, stop and speed test tasks in order. A stop task queued
     * here therefore runs only after the current task returns.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * shutdown calls shutdownNow on it first, so a pending network switch or lapsed-session task
     * is dropped during teardown.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final AtomicBoolean stopping = new AtomicBoolean();          // stop intentionnel -> VPN off + nettoyage
    public final AtomicBoolean shutDown = new AtomicBoolean();          // VPN déjà libéré (shutdown est one-shot)
    /**
     * Set by stop(true) or by a refused VPN prepare. shutdown then reports error instead of
     * disconnected.
     */
    public final AtomicBoolean failed = new AtomicBoolean();
    /**
     * checkCancelled throws HotspotException for this flag. abortConnection sets it only once.
     */
    public final AtomicBoolean aborted = new AtomicBoolean();
    public final AtomicBoolean switchScheduled = new AtomicBoolean();   // une bascule réseau déjà planifiée
    /**
     * verify_secrets compares this with the cached subscription's updated_at.
     */
    public long updatedAt = -1L;

    /**
     * The TunnelStatus is built while the lock is held, so it sees the static fields as one
     * consistent set.
     */
    public static TunnelStatus status() {
        synchronized (GENY_STATE_LOCK) {
            return new TunnelStatus();
        }
    }

    /**
     * The session is detached and its totals are added under the lock. The global slots are
     * cleared and a BackgroundTask mode 9 is posted outside the lock, and the method can then wait
     * for that task.
     */
    public static void stopSharing(long waitMs) {
        HotspotSession manager;
        synchronized (GENY_STATE_LOCK) {
            manager = shareManager;
            shareManager = null;
            if (manager != null) {
                manager.stopProxy();
                sharedRxTotal += manager.getTotalRx();
                sharedTxTotal += manager.getTotalTx();
            }
        }
        if (manager != null) {
            AtomicReference current = HotspotSession.CURRENT;
            // The loop ends once the swap succeeds or the slot holds some other value, so a newer
            // session installed by startSharing is left in place.
            while (!current.compareAndSet(manager, null) && current.get() == manager) {
            }
            manager.stopped = true;
            HotspotTask retryWatchdog = manager.retryWatchdog;
            AtomicReference listener = WireGuardPeers.changeListener;
            // Same conditional clear for the change listener: it is removed only while it still
            // points at this session's watchdog.
            while (!listener.compareAndSet(retryWatchdog, null) && listener.get() == retryWatchdog) {
            }
            manager.stopProxy();
            CountDownLatch untilStopShare = new CountDownLatch(1);
            // post returns false when the handler's looper has quit. Counting down at once keeps
            // the wait below from lasting the full waitMs.
            if (!manager.handler.post(new BackgroundTask(manager, untilStopShare, 9))) {
                // Looper déjà arrêté : rien à attendre
                untilStopShare.countDown();
            }
            // With waitMs of 0, as connect, startSharing and ACTION_SHARE_OFF pass, the method
            // returns without waiting. shutdown waits up to 1500 ms.
            if (waitMs > 0L) {
                try {
                    untilStopShare.await(waitMs, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * onCreate turns reference counting off, so repeated acquires do not stack and one release
     * frees the lock. Each acquire has a 600000 ms timeout, so the lock lapses after ten minutes
     * if nothing releases it.
     */
    public final void setWakeLock(boolean acquire) {
        try {
            if (acquire) {
                wakeLock.acquire(600000L);
                return;
            }
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (RuntimeException e) {
            // ignore
        }
    }

    /**
     * Checked between the steps of connect, awaitNetwork and waitUntilReady. An intentional stop
     * takes priority: with both flags set, the result is CancellationException, not
     * HotspotException.
     */
    public final void checkCancelled() throws HotspotException {
        if (stopping.get()) {
            throw new CancellationException();
        }
        if (aborted.get()) {
            throw new HotspotException();
        }
    }

    /**
     * There are three outcomes. device_limit throws PositionException with the cached
     * subscription's device_limit, or 0 when there is none. A blocked access_status always ends in
     * NetworkIoException, after the cached and saved subscription are updated. A cached
     * subscription of the same period whose updated_at differs from updatedAt, and whose effective
     * status is blocked now, also throws NetworkIoException.
     */
    public final void verify_secrets(JSONObject diagnostic) throws IOException, JSONException, GeneralSecurityException {
        String accessStatus = diagnostic.optString("access_status");
        if ("device_limit".equals(accessStatus)) {
            JSONObject auth = DeviceAuth.getSubscription();
            int limit = auth == null ? 0 : auth.optInt("device_limit");
            throw new PositionException(limit);
        }

        if (UpdateHelper.isAccessBlocked(accessStatus)) {
            DeviceAuth auth = new DeviceAuth(this);
            long key = periodId;
            synchronized (DeviceAuth.accountLock) {
                if (UpdateHelper.isAccessBlocked(accessStatus)) {
                    JSONObject envelope = auth.readAccess();
                    JSONObject sub = DeviceAuth.activeSubscription(envelope.optJSONObject("subscription"));

                    // Nothing is written unless periodId is positive and equals the active
                    // subscription's period_id. With periodId 0, only the exception below follows.
                    if (sub != null && key > 0L && sub.optLong("period_id") == key) {
                        sub.put("status", accessStatus);

                        envelope.put("subscription", sub);

                        DeviceAuth.subscriptionCache = sub.toString();
                        // The cached JSON, the generation counter and the saved state change
                        // together while DeviceAuth.accountLock is held.
                        DeviceAuth.subscriptionVersion += 1L;
                        auth.saveAccess(envelope);

                        // Shown only when the subscription was actually updated.
                        ErrorMessages.showQuotaNotification(auth.context, sub);
                    }
                }
            }
            throw new NetworkIoException();
        }

        // Dividing currentTimeMillis by 1000 gives epoch seconds for getEffectiveStatus.
        JSONObject scoped = DeviceAuth.getSubscription();
        if (scoped != null
                && scoped.optLong("period_id") == periodId
                && scoped.optLong("updated_at") != updatedAt
                && UpdateHelper.isAccessBlocked(UpdateHelper.getEffectiveStatus(
                scoped,
                System.currentTimeMillis() / 1000L))) {
            throw new NetworkIoException();
        }
    }

    /**
     * connect calls this in a finally block, so the generated config and prelude are removed
     * whether or not waitUntilReady succeeds.
     */
    public final void delete_secrets() {
        String[] generated = {"client.json", "prelude.http"};
        for (int index = 0; index < generated.length; index++) {
            new File(workDir, generated[index]).delete();
        }
        TunnelHelper.deleteCachedFiles(workDir, false /* mainThread */);
    }

    /**
     * The compareAndSet makes this run only once. A refused prepare in onStartCommand sets
     * shutDown ahead of time, so this then returns at once.
     */
    public final void shutdown(boolean updateLastState) {
        if (!shutDown.compareAndSet(false, true)) {
            return;
        }
        // Dropping scheduled tasks first stops a switch or lapsed-session task from starting
        // during teardown. A later scheduleNetworkSwitch gets RejectedExecutionException and
        // resets its flag.
        scheduler.shutdownNow();
        stopSharing(SHARE_RESET_GRACE_MS);

        try {
            if (tproxyRunning) {
                TProxyService.TProxyStopService();
            }
        } catch (LinkageError e) {
            /* pas de lib HevSocks5Tunnel */
        }

        try {
            ParcelFileDescriptor descriptor = vpnInterface;
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException e) {
            // ignore
        }

        // The process gets EXIT_WAIT_SECONDS to exit after destroy() before it is killed. If the
        // wait is interrupted, it is killed at once and the interrupt flag is restored.
        Process process = wireGuardProcess;
        if (process != null) {
            process.destroy();
            try {
                if (!process.waitFor(EXIT_WAIT_SECONDS, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }

        try {
            if (protectServer != null) {
                protectServer.close();
            }
        } catch (IOException e) {
            // ignore
        }
        try {
            LocalSocket socket = protectSocket;
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // ignore
        }
        NetworkWaitCallback requestCallback = networkRequestCallback;
        if (requestCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(requestCallback);
            } catch (Exception e) {
                // ignore
            }
        }
        NetworkStateCallback monitor = networkMonitor;
        if (monitor != null) {
            try {
                connectivityManager.unregisterNetworkCallback(monitor);
            } catch (Exception e) {
                // ignore
            }
        }
        PowerManager.WakeLock lock = wakeLock;
        if (lock != null && lock.isHeld()) {
            wakeLock.release();
        }
        // Cached files go first, then the fixed list of config, socket, CA and share files in
        // workDir.
        File dir = workDir;
        if (dir != null) {
            TunnelHelper.deleteCachedFiles(dir, true /* mainThread */);
        }
        if (workDir != null) {
            // clear sensitive data
            String[] vars = {"client.json", "protect.sock", "prelude.http", "forfait.yaml", "ca.pem", "share.json", "share.json.tmp"};
            for (String v : vars) {
                new File(workDir, v).delete();
            }
        }
        synchronized (GENY_STATE_LOCK) {
            testRunning = false;
        }
        // The final state is error if the caller asked for it or the failed flag was set. The
        // revocation wait below can turn it back to disconnected.
        boolean error = updateLastState || failed.get();
        long revoked = revokedAt;
        // For example, with revokedAt at T the loop checks all networks about every 200 ms until
        // T+4000. Finding a VPN keeps error. A passed deadline or an interrupted sleep clears
        // TunnelHelper.connected and reports disconnected.
        if (revoked != 0L && error) {
            // Après une révocation, attend jusqu'à 4 s qu'un autre VPN apparaisse ;
            // sinon l'état repasse à « disconnected ».
            long deadline = revoked + SHUTDOWN_VERIFY_MS;
            waitForOtherVpn:
            while (true) {
                ConnectivityManager manager = connectivityManager;
                if (manager != null) {
                    try {
                        Network[] allNetworks = manager.getAllNetworks();
                        for (Network network : allNetworks) {
                            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                            // getOwnerUid exists only from Android R onward. On older releases any
                            // VPN network counts, possibly this app's own.
                            if (capabilities != null
                                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                                    || capabilities.getOwnerUid() != android.os.Process.myUid())) {
                                break waitForOtherVpn;
                            }
                        }
                    } catch (Exception | LinkageError e) {
                        // ignore
                    }
                }
                if (SystemClock.elapsedRealtime() < deadline) {
                    try {
                        Thread.sleep(200L);
                        continue;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                TunnelHelper.connected = false;
                error = false;
                break;
            }
        }
        // foreground is cleared under the lock, so the setState below no longer posts a
        // notification for a service that is stopping.
        synchronized (GENY_STATE_LOCK) {
            if (foreground) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                foreground = false;
            }
        }
        // shutdown lets already queued tasks finish but refuses new ones. The state is set last,
        // after the notification is gone.
        executor.shutdown();
        stopSelf();
        setState(error ? GENY_STATE_ERROR : GENY_STATE_DISCONNECTED);
    }

    /**
     * Ignored during an intentional stop or a second abort. Once the tunnel is established, the
     * stop goes through stop(true). Before that, only the process is destroyed, so the waiting
     * loop in waitUntilReady sees a dead process and checkCancelled throws HotspotException.
     */
    public final void abortConnection() {
        if (!stopping.get() && aborted.compareAndSet(false, true)) {
            TunnelHelper.connected = true;

            if (established) {
                stop(true);
                return;
            }

            Process process = wireGuardProcess;
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Returns true as soon as a non-VPN cellular network with internet exists. Otherwise it
     * returns false if the carrier id is empty or data is disabled on the default data
     * subscription. It returns true when neither check decides or when a RuntimeException occurs.
     */
    public final boolean hasMobileData() {
        try {
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null
                        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return true;
                }
            }

            if (DeviceAuth.getCarrierId(this).isEmpty()) {
                return false;
            }
            TelephonyManager telephony = getSystemService(TelephonyManager.class);
            int subId = SubscriptionManager.getDefaultDataSubscriptionId();
            // Without a valid default data subscription, the general TelephonyManager is queried.
            if (telephony != null && subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                telephony = telephony.createForSubscriptionId(subId);
            }
            if (telephony != null && !telephony.isDataEnabled()) {
                return false;
            }
        } catch (RuntimeException ignored) {
        }
        return true;
    }

    /**
     * switchScheduled allows at most one pending TunnelTask mode 4. Here it is reset only when the
     * scheduler refuses the task.
     */
    public final void scheduleNetworkSwitch() {
        if (established && !stopping.get() && switchScheduled.compareAndSet(false, true)) {
            try {
                scheduler.schedule(new TunnelTask(this, 4), BACKGROUND_RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS);
            } catch (RejectedExecutionException e) {
                // shutdown en cours : la bascule est sans objet désormais
                switchScheduled.set(false);
            }
        }
    }

    public final Notification notification() {
        Notification.Builder builder = new Notification.Builder(this, GENY_NOTIFICATION_CHANNEL)
                .setSmallIcon(net.calnorix.geny2.R.drawable.ic_notification)
                .setContentTitle("Geny");

        final TunnelStatus current = status();
        // The text comes from, in order of priority, the sharing session's status, then the
        // waiting-for-network text, then the connection status with byte counts and the status
        // message.
        CharSequence message = current.hasSession
                ? ErrorMessages.getSharingStatus(current.state, current.clientCount)
                : current.waiting
                        ? (TunnelHelper.useEnglish
                        ? "Waiting for network \u00b7 reconnects by itself"
                        : "En attente de r\u00e9seau \u00b7 reconnexion automatique")
                        : ErrorMessages.getStatusText(current.connected,
                        current.active,
                        current.rxBytes,
                        current.txBytes,
                        TunnelHelper.statusMessage);
        builder.setContentText(message);
        Intent open = new Intent(this, MainActivity.class);
        // Request codes 0, 1 and 2 keep the open, disconnect and stop-sharing PendingIntents
        // apart, so FLAG_UPDATE_CURRENT does not merge them.
        builder.setContentIntent(PendingIntent.getActivity(
                this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        Intent stop = new Intent(this, TunnelService.class).setAction(ACTION_STOP);
        builder.addAction(new Notification.Action.Builder(
                null,
                TunnelHelper.useEnglish ? "Disconnect" : "D\u00e9connecter",
                PendingIntent.getService(this, 1, stop,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
        if (status().hasSession) {
            Intent shareStop = new Intent(this, TunnelService.class).setAction(ACTION_SHARE_OFF);
            builder.addAction(new Notification.Action.Builder(
                    null,
                    TunnelHelper.useEnglish ? "Stop sharing" : "Arr\u00eater le partage",
                    PendingIntent.getService(this, 2, shareStop,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .build());
        }
        return builder.build();
    }

    /**
     * Previous sharing and the previous helper process are stopped before a config is chosen, so a
     * reconnect always replaces them. connecting stays true unless every step through readiness
     * succeeds.
     */
    public final void connect(Network network, String address) throws ErrnoException, IOException, InterruptedException,
            URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException, GeneralSecurityException {
        connecting = true;
        if (!stopping.get()) {
            setState("waiting");
        }
        stopSharing(0L);
        stopWireGuard();
        checkCancelled();
        // The network's real transport, not the requested one, decides onWifi, the identity and
        // the second session lookup.
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        boolean wifi = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        DeviceAuth auth = new DeviceAuth(this);
        // Lookup order: the requested transport with true, then the actual transport with true,
        // then the requested transport with false. For example, a Wi-Fi request on a cellular
        // network tries the Wi-Fi session, then the cellular one, then Wi-Fi again with false.
        JSONObject config = auth.cachedSession(wifiRequested, true);
        if (config == null) {
            config = auth.cachedSession(wifi, true);
        }
        if (config == null) {
            config = auth.cachedSession(wifiRequested, false);
        }
        if (config == null) {
            throw new IOException();
        }
        // A missing or empty lapsed value counts as current. Any other value schedules TunnelTask
        // mode 1 after connecting.
        boolean current = config.optString("lapsed").isEmpty();
        config.remove("lapsed");
        maxConnections = config.optInt("max_connections", 256);
        // The client object is taken out before the config is written. It only feeds
        // startup_seconds to waitUntilReady.
        JSONObject client = config.getJSONObject("client");
        config.remove("client");
        networkLost = false;
        underlyingNetwork = network;
        localAddress = address;
        onWifi = wifi;
        // On Wi-Fi the identity is empty. On other networks it is the carrier id.
        String identity = wifi ? "" : DeviceAuth.getCarrierId(this);
        String socketPath = new File(workDir, "protect.sock").getAbsolutePath();
        File configFile = TunnelHelper.writeClientConfig(network, workDir, identity, address, socketPath, config);
        checkCancelled();
        startWireGuard(configFile);
        try {
            waitUntilReady(client, new AtomicReference<>(), 0);
        } finally {
            delete_secrets();
        }
        checkCancelled();
        // The underlying network is declared only after the helper reports healthy.
        setUnderlyingNetworks(new Network[]{network});
        connecting = false;
        setState("connected");
        if (!current) {
            scheduler.execute(new TunnelTask(this, 1));
        }
    }

    /**
     * The text is state:count, or empty without a session. The notification is re-posted only when
     * that text changes, and only while foreground and not stopping.
     */
    public final void updateShareNotification() {
        try {
            TunnelStatus current = status();
            String text = current.hasSession
                    ? current.state + ":" + current.clientCount
                    : "";
            if (text.equals(lastShareText)) {
                return;
            }
            lastShareText = text;
            synchronized (GENY_STATE_LOCK) {
                if (foreground && !stopping.get()) {
                    getSystemService(NotificationManager.class)
                            .notify(GENY_NOTIFICATION_ID, notification());
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    // Honore un démarrage en premier plan puis retire aussitôt la notification.
    public final void briefForeground() {
        // Returns at once if already foreground. Exceptions from startForeground are swallowed, so
        // callers still go on to stopSelf.
        try {
            synchronized (GENY_STATE_LOCK) {
                if (foreground) {
                    return;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundCompat.startForeground(this, notification());
            } else {
                startForeground(GENY_NOTIFICATION_ID, notification());
            }
            foreground = true;
            synchronized (GENY_STATE_LOCK) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                foreground = false;
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Any earlier request callback is dropped first, and candidateNetwork is cleared with it. The
     * loop then polls every 100 ms until awaitConnectivityMs has passed and throws IOException at
     * the end.
     */
    public final Network awaitNetwork(long awaitConnectivityMs, boolean wifi, boolean allowFallback) throws IOException, InterruptedException {
        NetworkWaitCallback previous = networkRequestCallback;
        if (previous != null) {
            try {
                connectivityManager.unregisterNetworkCallback(previous);
            } catch (Exception e) {
                // ignore
            }
            networkRequestCallback = null;
            candidateNetwork = null;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Network> net = new AtomicReference<>();
        networkRequestCallback = new NetworkWaitCallback(this, net, latch);

        // Asks for an unrestricted internet network on only the requested transport.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .addTransportType(wifi
                        ? NetworkCapabilities.TRANSPORT_WIFI
                        : NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        connectivityManager.requestNetwork(request, networkRequestCallback);

        long startedAt = SystemClock.elapsedRealtime();
        long endLatch = awaitConnectivityMs + startedAt;

        while (SystemClock.elapsedRealtime() < endLatch) {
            checkCancelled();

            // The result is ignored because net is read on every pass. Once the latch is open this
            // returns at once, so the sleep below keeps a network without IPv4 from busy-looping.
            latch.await(NETWORK_POLL_MS, TimeUnit.MILLISECONDS);
            Network network = net.get();
            if (network != null) {
                try {
                    // A network counts only once it has a non-loopback IPv4 address.
                    ipv4Address(network);
                    underlyingNetwork = network;
                    return network;
                } catch (IOException e) {
                    Thread.sleep(NETWORK_POLL_MS);
                }
            }

            // For example, with 10000 ms and a cellular request, each pass from about 5 s onward
            // tries every candidate network in order.
            if (!wifi && allowFallback && SystemClock.elapsedRealtime() - startedAt > DEFAULT_NETWORK_STALE_MS) {
                for (Network fallback : candidateNetworks()) {
                    try {
                        ipv4Address(fallback);
                        underlyingNetwork = fallback;
                        return fallback;
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        throw new IOException();
    }

    /**
     * Only the state write is locked. The notification is posted afterward when foreground is set.
     */
    public final void setState(String newState) {
        synchronized (GENY_STATE_LOCK) {
            connectionState = newState;
        }
        if (foreground) {
            getSystemService(NotificationManager.class)
                    .notify(GENY_NOTIFICATION_ID, notification());
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        TunnelHelper.loadLanguage(this);
        connectivityManager = getSystemService(ConnectivityManager.class);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(GENY_NOTIFICATION_CHANNEL,
                        TunnelHelper.useEnglish ? "Geny connection" : "Connexion Geny",
                        NotificationManager.IMPORTANCE_LOW));
        powerManager = getSystemService(PowerManager.class);
        // The wake lock is created non-reference-counted, so setWakeLock(false) and shutdown
        // release it with a single call.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":Tunnel");
        wakeLock.setReferenceCounted(false);
    }

    @Override
    public final void onDestroy() {
        // Clearing foreground first keeps stop's setState from posting a notification while the
        // service is being destroyed.
        synchronized (GENY_STATE_LOCK) {
            foreground = false;
        }
        // stop runs only if a start was accepted and teardown has not happened yet.
        if (started && !shutDown.get()) {
            stop(false);
        }
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // A revocation is a failure unless a user stop was already under way without an abort. For
        // example, after ACTION_STOP with no abort, failure is false and revokedAt stays 0.
        boolean failure = !stopping.get() || aborted.get();
        if (failure) {
            revokedAt = SystemClock.elapsedRealtime();
            aborted.set(true);
            TunnelHelper.connected = true;
        }
        stop(failure);
    }

    /**
     * establish() returned null: consent was revoked or another VPN took over. Same marks as the
     * failure branch of onRevoke, so the following checkCancelled throws and shutdown waits for
     * the other VPN.
     */
    public final void onEstablishFailed() {
        revokedAt = SystemClock.elapsedRealtime();
        aborted.set(true);
        TunnelHelper.connected = true;
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart the service after
     * killing it.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "" : intent.getAction();
        if (ACTION_START.equals(action) && !started && !stopping.get()) {
            // A non-null prepare intent means VPN consent is missing. Setting stopping and
            // shutDown here makes later stop and shutdown calls no-ops. The brief foreground then
            // answers the start before the service stops with error.
            if (VpnService.prepare(this) != null) {
                failed.set(true);
                stopping.set(true);
                shutDown.set(true);
                TunnelHelper.running = false;
                TunnelHelper.connected = true;
                TunnelHelper.errorReason = "";
                TunnelHelper.statusMessage = "";
                briefForeground();
                stopSelf();
                setState(GENY_STATE_ERROR);
                return START_NOT_STICKY;
            }
            started = true;
            synchronized (GENY_STATE_LOCK) {
                sharedTxTotal = 0L;
                sharedRxTotal = 0L;
                tunnelTxTotal = 0L;
                tunnelRxTotal = 0L;
                testRunning = false;
            }
            TunnelHelper.errorCode = 0;
            TunnelHelper.running = false;
            TunnelHelper.connected = false;
            TunnelHelper.errorReason = "";
            TunnelHelper.statusMessage = "";
            setState(GENY_STATE_STARTING);
            TunnelHelper.retryCount++;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundCompat.startForeground(this, notification());
            } else {
                startForeground(GENY_NOTIFICATION_ID, notification());
            }
            foreground = true;
            setWakeLock(true);
            // Only the extra value "wifi" selects Wi-Fi. Any other value, or no value, means
            // cellular.
            boolean wifi = "wifi".equals(intent.getStringExtra("network"));
            wifiRequested = wifi;
            onWifi = wifi;
            executor.execute(new TunnelTask2(this, wifi, 0));
            return START_NOT_STICKY;
        }

        if (ACTION_STOP.equals(action)) {
            stop(false);
            return START_NOT_STICKY;
        }

        if (ACTION_TEST.equals(action)) {
            // testRunning is checked and set under the lock, so two TEST intents cannot queue two
            // speed tests.
            synchronized (GENY_STATE_LOCK) {
                if (status().connected && !testRunning && !stopping.get()) {
                    testRunning = true;
                    executor.execute(new SpeedTestTask(this));
                }
            }
            return START_NOT_STICKY;
        }

        // Sharing starts only after an accepted start, while connected and not stopping.
        // startSharing runs while GENY_STATE_LOCK is held.
        if (ACTION_SHARE_ON.equals(action) && started) {
            String mode = intent.getStringExtra("mode");
            synchronized (GENY_STATE_LOCK) {
                if (status().connected && !stopping.get()) {
                    startSharing(mode);
                }
            }
            return START_NOT_STICKY;
        }

        if (ACTION_SHARE_OFF.equals(action) && started) {
            stopSharing(0L);
            return START_NOT_STICKY;
        }

        // A START that was not accepted, because the service was already started or stopping,
        // still gets the brief foreground call.
        if (ACTION_START.equals(action)) {
            briefForeground();
        }

        if (!started) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns the first non-loopback IPv4 address of the link. It throws IOException when there is
     * none or the link properties are null, and callers use that as a not-ready test.
     */
    public final String ipv4Address(Network network) throws IOException {
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
        if (linkProperties != null) {
            for (LinkAddress address : linkProperties.getLinkAddresses()) {
                if (address.getAddress() instanceof Inet4Address && !address.getAddress().isLoopbackAddress()) {
                    return address.getAddress().getHostAddress();
                }
            }
        }
        throw new IOException();
    }

    public final void startWireGuard(File configFile) throws IOException {
        // The helper is run as an executable from the app's native library directory, with the
        // config path passed as -config. Its stdout and stderr are discarded.
        String binaryPath = new File(getApplicationInfo().nativeLibraryDir, "libgenywireguard.so").getAbsolutePath();
        ProcessBuilder processBuilder = new ProcessBuilder(binaryPath, "-config", configFile.getAbsolutePath());
        processBuilder.redirectOutput(new File("/dev/null"));
        processBuilder.redirectError(new File("/dev/null"));

        // supprime l'injection globale
        processBuilder.environment().remove("LD_PRELOAD");
        // SSL_CERT_DIR lists the system CA stores, separated by a colon. SSL_CERT_FILE is added
        // only when workDir holds a ca.pem, which shutdown deletes.
        processBuilder.environment().put("SSL_CERT_DIR", "/apex/com.android.conscrypt/cacerts:/system/etc/security/cacerts");
        File caFile = new File(workDir, "ca.pem");
        if (caFile.isFile()) {
            processBuilder.environment().put("SSL_CERT_FILE", caFile.getAbsolutePath());
        }
        wireGuardProcess = processBuilder.start();
    }

    public final void startProtectServer(String socketPath) throws ErrnoException, IOException {
        // Any stale socket file is removed first, because binding to an existing filesystem path
        // fails.
        new File(socketPath).delete();
        protectSocket = new LocalSocket();
        protectSocket.bind(new LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
        // Mode owner-only
        Os.chmod(socketPath, 0600);
        // The server socket wraps the already bound descriptor, so it listens on the path that was
        // chmod'ed.
        protectServer = new LocalServerSocket(protectSocket.getFileDescriptor());

        // TunnelTask mode 3 runs on a daemon thread, so that thread does not keep the process
        // alive.
        protectorThread = new Thread(new TunnelTask(this, 3), "Geny-FD-protector");
        protectorThread.setDaemon(true);
        protectorThread.start();
    }

    public final void startSharing(String requestedMode) {
        // Any mode other than "phone", including null, becomes "geny".
        String mode = "phone";
        if (!"phone".equals(requestedMode)) {
            mode = "geny";
        }
        HotspotSession previous = shareManager;
        // A running session with the same role that is not in error is kept as it is.
        if (previous != null
                && previous.role.equals(mode)
                && !"error".equals(previous.status.state)) {
            return;
        }
        long startDelay = 0L;
        stopSharing(0L);
        shareManager = new HotspotSession(this, mode, onWifi, this.maxConnections);
        HotspotSession created = shareManager;
        // Replacing a session delays the new one. The first task then runs after 1500 ms and the
        // second after 3500 ms. Without a previous session they run at 0 and 2000 ms.
        if (previous != null) {
            startDelay = SHARE_RESET_GRACE_MS;
        }
        // The global slots are set before anything is posted, so stopSharing's conditional clears
        // can match this session.
        HotspotSession.CURRENT.set(created);
        HotspotTask watchdog = created.retryWatchdog;
        WireGuardPeers.changeListener.set(watchdog);
        Handler handler = created.handler;
        handler.postDelayed(
                new HotspotTask(created, 0),
                startDelay);
        handler.postDelayed(
                new HotspotTask(created, 1),
                startDelay + 2000L);
    }

    /**
     * failed is set even when a stop is already under way, so a later failure still leads to an
     * error state. Killing the proxy and the process unblocks a running connect before TunnelTask2
     * mode 1 is queued behind it on the executor.
     */
    public final void stop(boolean failure) {
        if (failure) {
            failed.set(true);
        }
        if (!stopping.compareAndSet(false, true)) {
            return;
        }
        setState("stopping");
        HotspotSession manager = shareManager;
        if (manager != null) {
            manager.stopProxy();
        }
        Process process = wireGuardProcess;
        if (process != null) {
            process.destroy();
        }
        executor.execute(new TunnelTask2(this, failure, 1));
    }

    /**
     * The field is cleared first, so other threads no longer reach this process. After the forced
     * kill, it waits up to one more second for the exit.
     */
    public final void stopWireGuard() {
        Process process = wireGuardProcess;
        wireGuardProcess = null;
        if (process != null) {
            process.destroy();
            try {
                TimeUnit unit = TimeUnit.SECONDS;
                if (!process.waitFor(EXIT_WAIT_SECONDS, unit)) {
                    process.destroyForcibly();
                    process.waitFor(1L, unit);
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * candidateNetwork comes first, then each other non-VPN internet network, with the preferred
     * transport inserted at the front. For example, with no candidate, cellular preferred and
     * networks [wifiA, cell1, cell2], the result is [cell2, cell1, wifiA]: preferred entries come
     * out in reverse discovery order. On a RuntimeException, only the candidate is returned.
     */
    public final ArrayList<Network> candidateNetworks() {
        ArrayList<Network> list = new ArrayList<>();
        Network candidate = candidateNetwork;
        if (candidate != null) {
            list.add(candidate);
        }
        try {
            ArrayList<Network> extras = new ArrayList<>();
            for (Network result : connectivityManager.getAllNetworks()) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(result);
                if (networkCapabilities != null
                        && !result.equals(candidate)
                        && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    if (networkCapabilities.hasTransport(preferWifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        extras.add(0, result);
                    } else {
                        extras.add(result);
                    }
                }
            }
            list.addAll(extras);
        } catch (RuntimeException ignored) {
        }
        return list;
    }

    public final void waitUntilReady(JSONObject json, AtomicReference<JSONObject> lastDiagnostic, int startupSecondsOverride)
            throws IOException, InterruptedException, JSONException, GeneralSecurityException {
        // Phase 1 : attente de /ready, puis phase 2 : attente de /health.
        int legacy = TunnelHelper.readIntInRange(json, "startup_seconds", 15, 120);
        long now = SystemClock.elapsedRealtime();
        // Both deadlines count from the call. For example, with startup_seconds 30 and override
        // 10, /ready must succeed within 10 s and /health within 30 s of entry. With override 0,
        // both are 30 s.
        long phase2Deadline = legacy * 1000L + now;
        long phase1Deadline = startupSecondsOverride > 0
                ? Math.min(legacy, startupSecondsOverride) * 1000L + now
                : phase2Deadline;

        Process process = wireGuardProcess;
        boolean diagnosticChecked = false;

        while (SystemClock.elapsedRealtime() < (diagnosticChecked ? phase2Deadline : phase1Deadline)) {
            checkCancelled();
            // A dead or missing process ends the wait. Checking cancellation first makes a stop or
            // abort surface as such rather than as an IOException.
            if (process == null || !process.isAlive()) {
                checkCancelled();
                throw new IOException();
            }
            if (established && networkLost) {
                throw new IOException();
            }

            String path = diagnosticChecked ? "/health" : "/ready";
            int timeoutMs = diagnosticChecked ? (int) HEALTH_PROBE_READ_TIMEOUT_MS : 2000;
            try {
                // Every response is kept for the caller and checked by verify_secrets, in both
                // phases.
                JSONObject diagnostic = TunnelHelper.fetchLocalJson(path, timeoutMs);
                lastDiagnostic.set(diagnostic);
                verify_secrets(diagnostic);
                if (diagnosticChecked && TunnelHelper.isProbeOk(diagnostic)) {
                    return;
                }
                if (!diagnosticChecked && TunnelHelper.isTunnelReady(diagnostic)) {
                    diagnosticChecked = true;
                    continue;
                }
            } catch (NetworkIoException recoverableNetworkFailure) {
                throw recoverableNetworkFailure;
            } catch (PositionException forfaitOverQuota) {
                throw forfaitOverQuota;
            } catch (IOException notReady) {
                // pas prêt ou diagnostic refusé côté harnais
            }
            Thread.sleep(NETWORK_POLL_MS);
        }
        throw new IOException();
    }

    public final void registerNetworkMonitor() {
        // NetworkStateCallback mode 1 watches every unrestricted internet network. If registration
        // fails, the field is set to null so shutdown skips unregistering it.
        networkMonitor = new NetworkStateCallback(1, this);
        try {
            connectivityManager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                            .build(),
                    networkMonitor);
        } catch (RuntimeException e) {
            networkMonitor = null;
        }
        // A switch is scheduled right after registration. scheduleNetworkSwitch does nothing
        // unless the tunnel is established and not stopping.
        scheduleNetworkSwitch();
    }

    /**
     * True only when a non-VPN Wi-Fi network with internet already has an IPv4 address. Exceptions
     * count as no Wi-Fi.
     */
    public final boolean hasWifi() {
        try {
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null
                        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    try {
                        ipv4Address(network);
                        return true;
                    } catch (IOException e) {
                        // adresse IPv4 pas encore attribuée : réseau pas encore prêt
                    }
                }
            }
        } catch (RuntimeException e) {
            // ignore
        }
        return false;
    }
}
