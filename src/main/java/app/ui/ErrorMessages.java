/*
 * Turns plan, session and tunnel state into user-facing text and side effects. Quota alerts pass
 * from getUsageLevel's 0/80/90/100 bucket to markNotified, which stores in the geny_quota
 * preferences the highest level already shown per plan key. Only then does showQuotaNotification
 * add an inbox entry and post notification id 79. applyPlanState folds a server reply into a
 * SessionState, from which getEffectiveLimit and getExpiryTime derive the period start and end in
 * seconds. openSecureConnection refuses an address unless it passes the UrlGuard checks, uses
 * https and resolves only to addresses UrlGuard does not flag as private. The label and message
 * helpers check their state flags in a fixed priority order.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.calnorix.geny.MainActivity;
import net.calnorix.geny2.R;

import org.json.JSONObject;

/**
 * Holds only static helpers: plan alerts, English or French user texts chosen by
 * TunnelHelper.useEnglish, and guarded HTTPS setup.
 */
public abstract class ErrorMessages {

    public static void closeQuietly(HttpURLConnection connection, InputStream input,
                                    boolean drained) {
        // The connection is disconnected only when the body was not fully drained or there is no
        // stream. After a full drain, only the stream is closed and the connection is left to
        // HttpURLConnection's own reuse.
        if ((!drained || input == null) && connection != null) {
            try {
                connection.disconnect();
            } catch (RuntimeException ignored) {
            }
        }
        // Close failures are swallowed, so callers can use this in cleanup paths without extra try
        // blocks.
        if (input != null) {
            try {
                input.close();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    public static String buildRemainingMessage(int level, JSONObject plan) {
        // Negative remaining_bytes is clamped to 0, so the text never shows a negative amount.
        long remaining = Math.max(0L, plan.optLong("remaining_bytes"));
        String rem = UpdateHelper.formatBytes(remaining);
        // A plan without a name falls back to a generic "your plan" wording in the current
        // language.
        String name = plan.optString("name", TunnelHelper.useEnglish ? "your plan" : "votre forfait");
        // Levels use the same thresholds as getUsageLevel: 100 and above means used up, 90 to 99
        // means the last tenth, and anything lower gets the general reminder.
        if (level >= 100) {
            return (TunnelHelper.useEnglish
                            ? "Your " + name + " plan is used up. Contact your reseller for a new code, then activate it over Wi-Fi or mobile data."
                            : "Votre forfait " + name + " est épuisé. Contactez votre revendeur pour obtenir un nouveau code, puis activez-le avec une connexion Wi-Fi ou des données mobiles.");
        }
        if (level >= 90) {
            return (TunnelHelper.useEnglish
                            ? "Only " + rem + " left. Ask your reseller for a new code now: activating a new plan needs a little connectivity."
                            : "Il ne vous reste que " + rem + ". Demandez vite un nouveau code à votre revendeur : activer un nouveau forfait nécessite un peu de connexion.");
        }
        return (TunnelHelper.useEnglish
                        ? "You have " + rem + " left. Contact your reseller now for a new code and enjoy the Internet without interruption."
                        : "Il vous reste " + rem + ". Contactez dès maintenant votre revendeur pour obtenir un nouveau code et profiter d’Internet sans interruption.");
    }

    public static String getAlertTitle(int level) {
        // Any level below 90, including 0, gets the 80% title, so callers are expected to skip
        // level 0 themselves.
        if (level >= 100) {
            return TunnelHelper.useEnglish ? "Plan used up" : "Forfait épuisé";
        }
        if (level >= 90) {
            return TunnelHelper.useEnglish ? "Only 10% of your plan left" : "Plus que 10 % de votre forfait";
        }
        return TunnelHelper.useEnglish ? "80% of your plan used" : "Forfait utilisé à 80 %";
    }

    public static long getExpiryTime(SessionState state) {
        // The period start is the earliest known start, or 0 when neither the server nor the
        // device has one. With 0 there is no expiry, and 0 is returned.
        long periodStart = getEffectiveLimit(state);
        if (periodStart <= 0L) return 0L;
        // The server's expiry is trusted only when the server has answered and its start is the
        // one in use. If localStart is earlier, the period runs 30 days from localStart instead.
        // For example, a start of 1,000 gives 1,000 + 2,592,000 = 2,593,000.
        if (state.answered && periodStart == state.started && state.expires > periodStart) {
            return state.expires;
        }
        // Without a server-provided expiry, a period lasts 30 days.
        return periodStart + 30L * 86_400L;
    }

    public static long getEffectiveLimit(SessionState state) {
        // The server's start counts only after a server answer has been applied.
        long started = state.answered ? state.started : 0L;
        long local = state.localStart;
        // When both starts are positive the earlier wins. For example, started 500 and localStart
        // 400 give 400. When only one is positive it is used, and when neither is, the result is
        // 0.
        if (started > 0L && local > 0L) return Math.min(started, local);
        return started > 0L ? started : local;
    }

    public static int getUsageLevel(JSONObject plan) {
        // A missing plan counts as no alert.
        if (plan == null) return 0;
        String status = plan.optString("status");
        // An exhausted status yields 100 whatever the byte counts say.
        if ("exhausted".equals(status)) return 100;
        long limit = UpdateHelper.getQuotaBytes(plan);
        // Byte ratios count only for an active plan with a positive quota; any other status gives
        // 0. For example, used_bytes 850 of 1,000 is 85%, which rounds down to the 80 bucket.
        if ("active".equals(status) && limit > 0L) {
            double ratio = (double) plan.optLong("used_bytes") * 100.0d / (double) limit;
            if (ratio >= 100.0d) return 100;
            if (ratio >= 90.0d) return 90;
            if (ratio >= 80.0d) return 80;
        }
        return 0;
    }

    public static SessionState applyPlanState(SessionState current, JSONObject reply,
                                              long referenceNow, long serverNow) {
        long now = reply.optLong("now", 0L);
        // A reply without a positive server time is rejected outright, so a partial reply never
        // changes the state.
        if (now <= 0L) throw new IllegalArgumentException("now");
        long started;
        long scheduledFinish;
        // A JSON null for started means the server has no running period, and both start and
        // expiry are stored as 0. A present start must be positive and strictly before its expiry,
        // or the whole reply is refused.
        if (!reply.isNull("started")) {
            started = reply.optLong("started", 0L);
            scheduledFinish = reply.optLong("expires", 0L);
            if (started <= 0L || scheduledFinish <= started) {
                throw new IllegalArgumentException("started");
            }
        } else {
            started = 0L;
            scheduledFinish = 0L;
        }
        // The reply's values are set on the object built by
        // SessionState.fromJson(current.toJson()), and that object is what gets returned.
        SessionState updated = SessionState.fromJson(current.toJson());
        updated.answered = true;
        updated.boot = serverNow;
        updated.elapsedAt = referenceNow;
        updated.seen = now;
        updated.serverNow = now;
        updated.started = started;
        updated.expires = scheduledFinish;
        // A local start at or after the server's start is dropped, so getEffectiveLimit then uses
        // the server start. For example, local 1,200 and server 1,000 leave localStart at 0.
        if (started > 0L && updated.localStart >= started) {
            updated.localStart = 0L;
        }
        return updated;
    }

    public static void showQuotaNotification(Context context, JSONObject plan) {
        try {
            int level = getUsageLevel(plan);
            NotificationManager manager =
                    context.getSystemService(
                            NotificationManager.class);
            if (manager != null) {
                // notified_plan is the plan key markNotified writes under the "notified" prefix.
                String notifiedPlan = context.getSharedPreferences("geny_quota",
                                Context.MODE_PRIVATE)
                        .getString("notified_plan", "");
                // The visible alert is withdrawn when usage is back below 80% or the stored alert
                // belongs to a different plan period. A stale notice therefore does not outlive
                // its plan.
                if (level == 0 || (!notifiedPlan.isEmpty()
                        && !notifiedPlan.equals(planKey(plan)))) {
                    manager.cancel(79);
                }
            }
            // markNotified lets each level through once per plan key. A repeat call at the same or
            // a lower level stops here, before any inbox entry or notification.
            if (!markNotified(context, "notified", plan, level)) return;
            // The inbox id combines period_id and level, so each threshold in a period has its own
            // entry.
            TunnelHelper.addInboxMessage(context,
                    "plan:" + plan.optLong("period_id") + ":" + level,
                    getAlertTitle(level), buildRemainingMessage(level, plan), "");
            if (manager == null) return;
            manager.createNotificationChannel(new NotificationChannel(
                    "geny_quota",
                    TunnelHelper.useEnglish ? "Plan alerts"
                            : "Alertes forfait",
                    NotificationManager.IMPORTANCE_HIGH));
            // Request code 3 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every quota
            // alert. The flags bring an existing MainActivity to the front with the QUOTA action.
            PendingIntent open = PendingIntent.getActivity(context, 3,
                    new Intent(context, MainActivity.class)
                            .setAction("net.calnorix.geny.QUOTA")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            String message = buildRemainingMessage(level, plan);
            // All levels share id 79, so a higher alert replaces the lower one instead of
            // stacking.
            manager.notify(79,
                    new Notification.Builder(context, "geny_quota")
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(getAlertTitle(level))
                            .setContentText(message)
                            .setStyle(new Notification.BigTextStyle().bigText(message))
                            .setCategory(Notification.CATEGORY_STATUS)
                            .setContentIntent(open)
                            .setAutoCancel(true)
                            .build());
        } catch (RuntimeException ignored) {
        }
    }

    public static String planKey(JSONObject plan) {
        // Missing fields read as 0, so a plan without started_at or period_id gives keys such as
        // "0:0".
        return plan.optLong("started_at") + ":" + plan.optLong("period_id");
    }

    // Records the highest alert level already shown for the current plan period.
    public static synchronized boolean markNotified(Context context, String prefix,
                                                    JSONObject plan, int severity) {
        // Level 0 and a null plan never count as new, so nothing is recorded for them.
        if (severity == 0 || plan == null) return false;
        SharedPreferences prefs = context.getSharedPreferences("geny_quota",
                Context.MODE_PRIVATE);
        String key = planKey(plan);
        // A stored level counts only when it was recorded for the same plan key. A new period
        // starts again from 0.
        int recorded = key.equals(prefs.getString(prefix.concat("_plan"), ""))
                ? prefs.getInt(prefix.concat("_level"), 0) : 0;
        // Only a strictly higher level passes. For example, with 80 recorded, 90 is stored and
        // returns true, while a later 80 or 90 returns false.
        if (severity <= recorded) return false;
        // The method is synchronized, so two threads in this process cannot both pass the check
        // for the same level before this write.
        prefs.edit().putString(prefix.concat("_plan"), key)
                .putInt(prefix.concat("_level"), severity).apply();
        return true;
    }

    // Reads the rest of a response body within a size and time budget.
    public static boolean drainStream(InputStream input) {
        // Nothing is read after an interrupt request, and a null stream counts as not drained.
        if (input == null || Thread.currentThread().isInterrupted()) return false;
        byte[] buffer = new byte[8192];
        // The budget is 250 ms measured with nanoTime, so wall-clock changes do not affect it.
        long deadline = System.nanoTime() + 250_000_000L;
        long drained = 0L;
        while (true) {
            try {
                // Each read asks for at most one byte beyond the 65,536-byte cap, which is enough
                // to detect an oversized body. For example, after 65,000 bytes at most 537 more
                // are requested, and if all arrive the total of 65,537 fails the check.
                int read = input.read(buffer, 0, (int) Math.min(buffer.length,
                        65_536L + 1L - drained));
                // Only reaching end-of-stream within both budgets returns true.
                if (read == -1) return true;
                // A read of 0 adds nothing and the loop simply tries again until the deadline.
                drained += Math.max(read, 0);
                // Subtracting the deadline and comparing with 0 keeps the check correct even if
                // nanoTime wraps.
                if (drained > 65_536L || System.nanoTime() - deadline > 0L
                        || Thread.currentThread().isInterrupted()) return false;
            } catch (IOException | RuntimeException ignored) {
                // Any read failure counts as not drained.
                return false;
            }
        }
    }

    public static HttpsURLConnection openSecureConnection(String address) throws IOException {
        address = UrlGuard.siteAddress(address);
        // Because && binds tighter than ||, the address is refused when it is null or when both
        // parseAllowedUri and decodeProxyUrl reject it. Either check passing is enough.
        if (address == null || UrlGuard.parseAllowedUri(address) == null
                && UrlGuard.decodeProxyUrl(address) == null) {
            throw new PeerRefusedException("Address refused");
        }
        URL url;
        try {
            url = new URL(address);
        } catch (MalformedURLException malformed) {
            throw new PeerRefusedException("Address refused");
        }
        // Plain http and any other scheme are refused even if the guards accepted them.
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new PeerRefusedException("Address refused");
        }
        InetAddress[] addresses;
        try {
            // The lookup error is replaced with a fixed message, so the host name does not appear
            // in it.
            addresses = InetAddress.getAllByName(url.getHost());
        } catch (UnknownHostException unknown) {
            throw new UnknownHostException("DNS lookup failed");
        } catch (SecurityException denied) {
            throw new PeerRefusedException("Network access refused");
        }
        // Every resolved address must be present and pass UrlGuard.isPrivateAddress. One flagged
        // address refuses the whole host, even if others would pass.
        if (addresses == null || addresses.length == 0) {
            throw new PeerRefusedException("DNS answer refused");
        }
        // Connects only when every resolved address passes the check.
        for (InetAddress candidate : addresses) {
            if (candidate == null || UrlGuard.isPrivateAddress(candidate)) {
                throw new PeerRefusedException("DNS answer refused");
            }
        }
        // Any default CookieHandler installed in the process blocks the request, keeping stored
        // cookies out of it.
        if (CookieHandler.getDefault() != null) {
            throw new PeerRefusedException("Cookie-enabled transport refused");
        }
        HttpsURLConnection connection =
                (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setSSLSocketFactory(TlsConfig.socketFactory);
        // With redirects off, a response cannot send the request on to a host these checks never
        // saw.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(10_000);
        // The empty cookie headers are set on every connection this method returns.
        connection.setRequestProperty("Cookie", "");
        connection.setRequestProperty("Cookie2", "");
        return connection;
    }

    public static ArrayList generateAttestation(byte[] challenge) {
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            String alias = "geny.attest.ephemeral";
            // Any key left under this alias is removed first, so the attestation always covers a
            // freshly generated key bound to this challenge.
            ks.deleteEntry(alias);
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge)
                    .build();
            KeyPairGenerator generator =
                    KeyPairGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(spec);
            // Generating the pair stores it in the Android keystore under the alias, which is
            // where the certificate chain is read from next.
            generator.generateKeyPair();
            Certificate[] chain = ks.getCertificateChain(alias);
            if (chain == null || chain.length == 0) return null;
            ArrayList encoded =
                    new ArrayList(chain.length);
            for (Certificate certificate : chain) {
                // Each certificate becomes single-line base64 in chain order, with no line breaks.
                encoded.add(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
            }
            // The key is deleted once the chain is encoded; a failed delete is ignored and the
            // chain is still returned.
            try {
                ks.deleteEntry(alias);
            } catch (Exception ignored) {
            }
            return encoded;
        } catch (Exception unavailable) {
            return null;
        }
    }

    public static String formatBytes(long bytes) {
        // Units are decimal (powers of 1,000), and digits follow TunnelHelper.currentLocale(). For
        // example, 1,500,000 bytes give 1.5 with the MB or Mo suffix.
        if (bytes >= 1_000_000_000L) {
            return String.format(TunnelHelper.currentLocale(),
                    TunnelHelper.useEnglish ? "%.2f GB" : "%.2f Go",
                    bytes / 1_000_000_000d);
        }
        if (bytes >= 1_000_000L) {
            return String.format(TunnelHelper.currentLocale(),
                    TunnelHelper.useEnglish ? "%.1f MB" : "%.1f Mo",
                    bytes / 1_000_000d);
        }
        if (bytes >= 1_000L) {
            return String.format(TunnelHelper.currentLocale(),
                    TunnelHelper.useEnglish ? "%.1f KB" : "%.1f Ko",
                    bytes / 1_000d);
        }
        // Below 1,000 a whole byte count is shown, with negatives clamped to 0.
        return Math.max(0L, bytes) + (TunnelHelper.useEnglish ? " B" : " o");
    }

    public static String formatMegabits(double bytesPerSecond, boolean megabits) {
        // Bytes per second become millions of bytes per second; megabits multiplies by 8. For
        // example, 1,250,000 B/s gives "1.25", or "10.00" as megabits.
        double value = Math.max(0d, bytesPerSecond) / 1_000_000d;
        return String.format(TunnelHelper.currentLocale(), "%.2f",
                megabits ? value * 8d : value);
    }

    public static String getTrafficLabel(boolean cumulative, boolean megabits) {
        // The cumulative label takes precedence over the unit choice.
        if (cumulative) {
            return TunnelHelper.useEnglish ? "Total · this session" : "Cumulé · cette session";
        }
        if (megabits) {
            return TunnelHelper.useEnglish ? "Mb/s · live" : "Mb/s · en direct";
        }
        return TunnelHelper.useEnglish ? "MB/s · live" : "MB/s · en direct";
    }

    public static String getConnectionLabel(boolean stopping, boolean running,
                                            boolean startPending, boolean proxyAlive) {
        // The flags are checked in priority order, so stopping outranks running, running outranks
        // a pending start, and so on.
        if (stopping) return TunnelHelper.useEnglish ? "Disconnecting" : "Déconnexion en cours";
        if (running) return TunnelHelper.useEnglish ? "You are connected" : "Vous êtes connecté";
        if (startPending) return TunnelHelper.useEnglish ? "Connecting" : "Connexion en cours";
        if (proxyAlive) return TunnelHelper.useEnglish ? "Connection interrupted" : "Connexion interrompue";
        return TunnelHelper.useEnglish ? "Ready to connect" : "Prêt à vous connecter";
    }

    /**
     * Tunnel notification text: the connection label, with this session's traffic while
     * connected, or with the last start's detail once stopped.
     */
    public static String getStatusText(boolean connected, boolean active, long rxBytes, long txBytes, String detail) {
        // The active flag is passed as startPending, so an active but unconnected tunnel reads as
        // connecting.
        String label = getConnectionLabel(false, connected, active, false);
        if (connected) {
            return label + " · ↓ " + formatBytes(rxBytes) + " · ↑ " + formatBytes(txBytes);
        }
        // The detail is added only when neither connected nor active, and only when it is
        // non-empty.
        return active || detail == null || detail.isEmpty() ? label : label + " · " + detail;
    }

    public static String getConnectionMessage(boolean running, boolean startPending,
                                              boolean stopping, boolean proxyAlive,
                                              String errorCode) {
        // Same priority order as getConnectionLabel.
        if (stopping) {
            return TunnelHelper.useEnglish ? "Closing your connection…" : "Fermeture de votre connexion…";
        }
        if (running) {
            return TunnelHelper.useEnglish ? "Your Plan is active." : "Votre Forfait est actif.";
        }
        if (startPending) {
            return TunnelHelper.useEnglish ? "We are preparing your connection. Please wait a moment." : "Nous préparons votre connexion. Patientez un instant.";
        }
        if (proxyAlive) {
            // An unknown or empty code falls back to the general network hint.
            String message = getErrorMessage(errorCode);
            if (!message.isEmpty()) return message;
            return TunnelHelper.useEnglish ? "Check your network access, then try again. Help is available." : "Vérifiez votre accès au réseau, puis réessayez. L’aide est à votre disposition.";
        }
        return TunnelHelper.useEnglish ? "One tap to activate your Plan." : "Un geste pour activer votre Forfait.";
    }

    public static String getErrorMessage(String errorCode) {
        // Comparisons start from the literal, so a null code simply matches nothing.
        if ("device_limit".equals(errorCode)) {
            // Takes the device count from TunnelHelper.errorCode, not from the code passed in.
            return getDeviceLimitMessage(TunnelHelper.errorCode);
        }
        if ("rejected".equals(errorCode)) {
            return TunnelHelper.useEnglish
                    ? "The Geny service refused the request. Update Geny, then try again."
                    : "Le service Geny a refusé la demande. Mettez Geny à jour, puis réessayez.";
        }
        if ("keys_refused".equals(errorCode)) {
            return TunnelHelper.useEnglish
                    ? "This phone refuses Geny's security key. Enter your code again in Settings > Activation: Geny makes a new one, your plan is kept."
                    : "Ce téléphone refuse la clé de sécurité de Geny. Saisissez à nouveau votre code dans Réglages > Activation : Geny en crée une nouvelle, votre forfait est conservé.";
        }
        if ("keys_busy".equals(errorCode)) {
            return TunnelHelper.useEnglish
                    ? "The phone's security refuses Geny's key for now. Wait a minute, then try again."
                    : "La sécurité du téléphone refuse pour l’instant la clé de Geny. Patientez une minute, puis réessayez.";
        }
        if ("intercepted".equals(errorCode)) {
            return TunnelHelper.useEnglish
                    ? "Security software or the network is intercepting Geny's secure connection. Turn off encrypted-connection scanning for Geny, or try another network."
                    : "Un logiciel de sécurité ou le réseau intercepte la connexion sécurisée de Geny. Désactivez l’analyse des connexions chiffrées pour Geny, ou essayez un autre réseau.";
        }
        if ("unreachable".equals(errorCode)) {
            return TunnelHelper.useEnglish ? "Cannot reach Geny. Check your Internet access." : "Connexion impossible à Geny. Vérifiez votre accès Internet.";
        }
        if ("server_busy".equals(errorCode)) {
            return TunnelHelper.useEnglish
                    ? "The Geny service is temporarily unavailable. Try again in a few minutes."
                    : "Le service Geny est momentanément indisponible. Réessayez dans quelques minutes.";
        }
        if ("rate_limited".equals(errorCode)) {
            return TunnelHelper.useEnglish
                    ? "Too many attempts in a short time. Wait a few minutes, then try again."
                    : "Trop de tentatives en peu de temps. Patientez quelques minutes, puis réessayez.";
        }
        // Any unmatched code, including null, yields an empty string, and callers test for that.
        return "";
    }

    public static String getSharingStatus(String state, int clients) {
        if ("active".equals(state)) {
            return (TunnelHelper.useEnglish
                    ? "Sharing on · "
                    : "Partage actif · ") + formatDeviceCount(clients);
        }
        if ("waiting_hotspot".equals(state)) {
            return TunnelHelper.useEnglish ? "Waiting for your hotspot" : "En attente de votre point d’accès";
        }
        if ("error".equals(state)) {
            return TunnelHelper.useEnglish ? "Sharing interrupted" : "Partage interrompu";
        }
        // Any other state, including null, reads as preparing.
        return TunnelHelper.useEnglish ? "Preparing sharing…" : "Préparation du partage…";
    }

    public static String getDeviceLimitMessage(int totalDevices) {
        // Exactly one device gets the single-device wording. Zero or negative counts get the
        // generic maximum message at the end.
        if (totalDevices == 1) {
            return TunnelHelper.useEnglish
                    ? "This plan is already connected on another device: it allows only one at a time. Disconnect it, then try again."
                    : "Ce forfait est déjà connecté sur un autre appareil : il n’en accepte qu’un à la fois. Déconnectez-le, puis réessayez.";
        }
        if (totalDevices > 1) {
            String french = "Ce forfait illimité est déjà connecté sur " + totalDevices
                    + " appareils en même temps, le maximum autorisé."
                    + " Déconnectez l’un d’eux, puis réessayez.";
            String english = "This unlimited plan is already connected on "
                    + totalDevices + " devices at once, the maximum allowed."
                    + " Disconnect one of them, then try again.";
            return TunnelHelper.useEnglish ? english : french;
        }
        return TunnelHelper.useEnglish
                ? "This plan is already connected on the maximum number of devices allowed. Disconnect one of them, then try again."
                : "Ce forfait est déjà connecté sur le nombre maximal d’appareils autorisé. Déconnectez l’un d’eux, puis réessayez.";
    }

    public static String formatDeviceCount(int devices) {
        // Negative counts show as 0. English uses the singular only for 1, so 0 reads "0 devices",
        // while French uses it up to 1, so 0 reads "0 appareil".
        int safeCount = Math.max(0, devices);
        if (TunnelHelper.useEnglish) {
            return safeCount + (safeCount == 1 ? " device" : " devices");
        }
        return safeCount + (safeCount > 1 ? " appareils" : " appareil");
    }
}
