/*
 * Gathers static helpers for the app's own update flow, announcement notifications and plan
 * display. The update path starts at startUpdateCheck, which throttles and spawns a thread, and
 * runs into checkForUpdate. Under UPDATE_LOCK, checkForUpdate fetches a JSON manifest through
 * download, compares version codes and streams the APK to a partial file. It checks that file's
 * size, SHA-256, package name, version code and signer, renames it into the updates directory and
 * calls notifyUpdateReady; installApk later hands that file to PackageInstaller. Progress is
 * shared through the volatile updateChecking, updateDownloading and updateStatusMessage fields and
 * the update SharedPreferences, while announcement taps live as a JSON array string in separate
 * preferences. The remaining methods turn plan JSON and byte counts into English or French text,
 * plus chart paths and colors.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import app.compat.PlatformApiHelpers;
import net.calnorix.geny.AnnouncementTap;
import net.calnorix.geny.MainActivity;
import net.calnorix.geny.UpdateInstallReceiver;
import net.calnorix.geny2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so it is never instantiated and serves as a
 * namespace.
 */
public abstract class UpdateHelper {
    private static final String UPDATE_PREFS = "geny_update";
    private static final String EXTRA_INSTALL_UPDATE = "net.calnorix.geny.INSTALL_UPDATE";
    /**
     * Notification id for the "update ready" notification; checkForUpdate cancels this same id
     * when a prepared APK becomes stale.
     */
    private static final long UPDATE_NOTIFICATION_ID = 78;
    /**
     * Read from other threads, so volatile; startUpdateCheck refuses to start while either this
     * flag or updateDownloading is true.
     */
    public static volatile boolean updateChecking;
    public static volatile boolean updateDownloading;
    /**
     * Empty while the last check succeeded, otherwise holds the localized failure text set in
     * checkForUpdate's catch block.
     */
    public static volatile String updateStatusMessage = "";
    /**
     * Serializes whole runs of checkForUpdate so two checks never write the same partial file at
     * once.
     */
    public static final Object UPDATE_LOCK = new Object();
    /**
     * Upper bound on the manifest's declared size: 64 × 1024 × 1024 = 67,108,864 bytes; it is also
     * passed to download as the streaming cap.
     */
    private static final long UPDATE_LIMIT_BYTES = 64L * 1024 * 1024;
    private static final String ANNOUNCEMENT_PREFS = "geny_announcements";
    private static final String ANNOUNCEMENT_CHANNEL = "geny_news";

public static void checkForUpdate(Context context)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, JSONException {
        // The application context is used so the background thread does not keep an Activity
        // alive.
        Context app = context.getApplicationContext();
        synchronized (UPDATE_LOCK) {
            updateChecking = true;
            try {
                // Stamped at the start, so the 10-minute throttle in startUpdateCheck counts from
                // the attempt and not from its outcome.
                getUpdatePrefs(app).edit().putLong("last_check", System.currentTimeMillis()).apply();
                String apiBase = DeviceAuth.getApiBase(app);
                // The manifest is read fully into memory with a 65,536-byte cap, then parsed as
                // UTF-8 JSON; a missing version_code, size or sha256 makes getLong/getString throw
                // JSONException, which lands in the catch below.
                JSONObject meta = new JSONObject(new String(download(
                        new URL(apiBase + "app/android2"), 65536L, null), StandardCharsets.UTF_8));
                long remoteCode = meta.getLong("version_code");
                long expectedSize = meta.getLong("size");
                String expectedSha = meta.getString("sha256").toLowerCase(Locale.ROOT);
                // Rejects the manifest unless it names this package, declares a size in
                // 1..UPDATE_LIMIT_BYTES and carries a 64-character digest (32 bytes as hex).
                if (!"net.calnorix.geny2".equals(meta.optString("package")) || expectedSize <= 0 || expectedSize > UPDATE_LIMIT_BYTES
                        || expectedSha.length() != 64) {
                    throw new IOException("manifest");
                }
                // Stored before any version comparison, with true as the default when the manifest
                // omits the key.
                app.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).edit()
                        .putBoolean("mandatory", meta.optBoolean("mandatory", true)).apply();
                // Long.MAX_VALUE when the installed version cannot be read, so the branch below is
                // then always taken and no download starts.
                long installedCode = getInstalledVersionCode(app);
                File updates = new File(app.getNoBackupFilesDir(), "updates");
                // Nothing newer on the server: files for versions up to the installed one are
                // removed, which also removes any file whose name does not parse, because
                // parseVersionCode gives it -1.
                if (remoteCode <= installedCode) {
                    deleteOldUpdates(updates, installedCode);
                    updateStatusMessage = "";
                    app.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).edit()
                            .putLong("last_success", System.currentTimeMillis()).apply();
                    return;
                }
                File target = new File(updates, "Geny-" + remoteCode + ".apk");
                File preparedUpdate = findLatestUpdateFile(app);
                // Either the exact target file already exists or an earlier run left an APK at
                // least as new as the remote one, so only the notification step is repeated.
                if (target.isFile() || preparedUpdate != null && parseVersionCode(preparedUpdate.getName()) >= remoteCode) {
                    updateStatusMessage = "";
                    app.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).edit()
                            .putLong("last_success", System.currentTimeMillis()).apply();
                    notifyUpdateReady(app);
                    return;
                }
                // A prepared APK older than the remote one is deleted, and its "ready"
                // notification is withdrawn so it cannot point at a file that is gone.
                if (preparedUpdate != null) {
                    deleteOldUpdates(updates, remoteCode - 1);
                    NotificationManager manager = app.getSystemService(NotificationManager.class);
                    if (manager != null) manager.cancel((int) UPDATE_NOTIFICATION_ID);
                }
                if (!updates.isDirectory() && !updates.mkdirs()) throw new IOException("storage");
                File partial = new File(updates, "download.part");
                // Switches the state from checking to downloading; startUpdateCheck treats both
                // flags alike, so no second check can start during the transfer.
                updateChecking = false;
                updateDownloading = true;
                try {
                    // The manifest URL may be relative; it is resolved against the API base before
                    // the host comparison below.
                    URL downloadUrl = new URL(new URL(apiBase), meta.getString("url"));
                    // Only download from the same host as the API
                    if (!downloadUrl.getHost().equals(new URL(apiBase).getHost())) throw new IOException("host");
                    try (FileOutputStream output = new FileOutputStream(partial)) {
                        // Streams at most expectedSize bytes; download throws "size" as soon as
                        // the server sends more.
                        download(downloadUrl, expectedSize, output);
                    }
                    // Catches a short body as well as corrupted content; sha256Hex yields
                    // lowercase hex, matching the lowercased expectedSha.
                    if (partial.length() != expectedSize || !expectedSha.equals(sha256Hex(partial))) throw new IOException("integrity");
                    verifyPackageArchive(app, partial, remoteCode);
                    // The final Geny-<code>.apk name only appears after every check has passed, so
                    // findLatestUpdateFile never sees an unverified file.
                    if (!partial.renameTo(target)) throw new IOException("storage");
                } finally {
                    updateDownloading = false;
                    // After a successful rename the partial path no longer exists and this delete
                    // does nothing; on failure it discards the incomplete download.
                    partial.delete();
                }
                // With the new APK in place, every older or unparseable file in the directory is
                // cleared.
                deleteOldUpdates(updates, remoteCode - 1);
                updateStatusMessage = "";
                app.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).edit()
                        .putLong("last_success", System.currentTimeMillis()).apply();
                notifyUpdateReady(app);
            } catch (Exception error) {
                // Backdates last_check by 8 minutes so the 10-minute throttle allows a non-forced
                // retry about 2 minutes after a failure instead of 10.
                getUpdatePrefs(app).edit().putLong("last_check", System.currentTimeMillis() - 8 * 60_000L).apply();
                updateStatusMessage = TunnelHelper.useEnglish ? "The update check failed. It will retry automatically later."
                        : "La recherche de mise à jour a échoué. Nouvel essai automatique plus tard.";
                // The error is rethrown after the status text is set, so direct callers still see
                // the cause while startUpdateCheck's thread swallows it.
                throw error;
            } finally {
                updateChecking = false;
            }
        }
    }

/**
 * Returns at once; the check runs on a named background thread, and force skips only the time
 * throttle, not the busy flags.
 */
public static void startUpdateCheck(Context context, boolean force) {
        Context app = context.getApplicationContext();
        if (updateChecking || updateDownloading) return;
        // Example: last_check 9 minutes ago gives 540,000 ms, below 600,000, so a non-forced call
        // returns without checking.
        if (!force && System.currentTimeMillis() - getUpdatePrefs(app).getLong("last_check", 0) < 10 * 60_000L) return;
        // Set before the thread starts so a call made right after this one returns at the busy
        // check above.
        updateChecking = true;
        new Thread(() -> {
            try { checkForUpdate(app); } catch (Exception ignored) {}
        }, "Geny-update").start();
    }

    /**
     * Deletes every entry whose parsed version is at most keepVersionCode; since unparseable names
     * give -1, any other file goes too whenever keepVersionCode is -1 or more.
     */
    public static void deleteOldUpdates(File directory, long keepVersionCode) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (parseVersionCode(file.getName()) <= keepVersionCode) file.delete();
        }
    }

    /**
     * Accepts only the "Geny-<number>.apk" pattern: the 5-character prefix and 4-character suffix
     * are cut off, so "Geny-123.apk" gives 123 and anything else gives -1.
     */
    public static long parseVersionCode(String name) {
        if (!name.startsWith("Geny-") || !name.endsWith(".apk")) return -1;
        try { return Long.parseLong(name.substring(5, name.length() - 4)); }
        catch (NumberFormatException e) { return -1; }
    }

    /**
     * Uses decimal steps of 1000 and stops at the largest unit; for example, 1,500,000 bytes
     * becomes "1.50 MB", while plain bytes are shown without decimals.
     */
    public static String formatBytes(long bytes) {
        // A negative count is the unlimited marker, matching the -1 that getQuotaBytes returns for
        // a null quota.
        if (bytes < 0) return TunnelHelper.useEnglish ? "Unlimited" : "Illimité";
        String[] units = TunnelHelper.useEnglish ? new String[]{"bytes", "KB", "MB", "GB", "TB"}
                : new String[]{"octets", "Ko", "Mo", "Go", "To"};
        double value = bytes;
        int unit = 0;
        while (value >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        return String.format(TunnelHelper.currentLocale(), unit == 0 ? "%.0f %s" : "%.2f %s", value, units[unit]);
    }

    /**
     * Takes Unix seconds and multiplies by 1000 because Date expects milliseconds.
     */
    public static String formatDateTime(long seconds) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, TunnelHelper.currentLocale())
                .format(new Date(seconds * 1000));
    }

    /**
     * Checks the Java debugger state first, then falls back to the kernel's tracer field for
     * native tracers.
     */
    public static boolean isDebuggerAttached() {
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return true;
        // A non-zero TracerPid means another process is tracing this one
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // "TracerPid:" is 10 characters long, so the substring is the pid value that
                // follows it.
                if (line.startsWith("TracerPid:")) return !"0".equals(line.substring(10).trim());
            }
        } catch (Exception ignored) {}
        // An unreadable status file or a missing TracerPid line counts as not traced.
        return false;
    }

    /**
     * Exactly the three statuses that cut access; an empty or unknown status is not blocking.
     */
    public static boolean isAccessBlocked(String status) {
        return "expired".equals(status) || "exhausted".equals(status) || "revoked".equals(status);
    }

    /**
     * Any status other than the three blocking ones, including an empty string, gets the generic
     * connection title.
     */
    public static String getStatusTitle(String status) {
        if ("expired".equals(status)) {
            return TunnelHelper.useEnglish ? "Plan expired" : "Forfait expiré";
        } else if ("exhausted".equals(status)) {
            return TunnelHelper.useEnglish ? "Data used up" : "Quota épuisé";
        } else if ("revoked".equals(status)) {
            return TunnelHelper.useEnglish ? "Access disabled" : "Accès désactivé";
        } else {
            return TunnelHelper.useEnglish ? "Connection interrupted" : "Connexion interrompue";
        }
    }

    /**
     * Pairs with getStatusTitle; the fallback message covers every non-blocking or unknown status.
     */
    public static String getStatusMessage(String status) {
        if ("expired".equals(status)) {
            return TunnelHelper.useEnglish ? "Your plan has expired. Activate a new plan to reconnect."
                    : "La durée de votre forfait est terminée. Activez un nouveau forfait pour vous reconnecter.";
        } else if ("exhausted".equals(status)) {
            return TunnelHelper.useEnglish ? "You have reached your plan's data limit. Activate a new plan to reconnect."
                    : "Vous avez atteint la limite de données de votre forfait. Activez un nouveau forfait pour vous reconnecter.";
        } else if ("revoked".equals(status)) {
            return TunnelHelper.useEnglish ? "This device's access has been disabled. Contact support to restore it."
                    : "L’accès de cet appareil a été désactivé. Contactez l’assistance pour le rétablir.";
        } else {
            return TunnelHelper.useEnglish ? "Check your network access, then try again."
                    : "Vérifiez votre accès au réseau, puis réessayez.";
        }
    }

    /**
     * With output null, returns the body read in memory up to limit; otherwise streams into
     * output, returns null and throws once the total passes limit.
     */
    public static byte[] download(URL url, long limit, FileOutputStream output) throws IOException {
        // Only plain HTTPS URLs without embedded credentials are opened.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) throw new IOException("url");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        // Redirects are not followed, so any 3xx reply fails the status check below instead of
        // leading to another host.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("status");
            try (InputStream input = connection.getInputStream()) {
                // The limit is cast to int here, which fits the 65,536-byte manifest cap used by
                // checkForUpdate.
                if (output == null) return TunnelHelper.readLimited((int) limit, input);
                byte[] buffer = new byte[65536];
                long total = 0;
                int count;
                while ((count = input.read(buffer)) > 0) {
                    total += count;
                    if (total > limit) throw new IOException("size");
                    output.write(buffer, 0, count);
                }
                return null;
            }
        } finally {
            // Runs on success and on every exception, so the connection is released in both cases.
            connection.disconnect();
        }
    }

    /**
     * Copies the APK into a full-install PackageInstaller session for this package and commits it;
     * the outcome arrives later as a broadcast to UpdateInstallReceiver.
     */
    public static void installApk(Context context, File apk) throws IOException {
        Context app = context.getApplicationContext();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(app.getPackageName());
        params.setSize(apk.length());
        // From API 31 the session parameters are also passed to
        // PlatformApiHelpers.requireUserAction.
        if (Build.VERSION.SDK_INT >= 31) PlatformApiHelpers.requireUserAction(params);
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream input = new FileInputStream(apk);
                    OutputStream output = session.openWrite("Geny.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                // Flushes the written bytes to disk before the session is committed.
                session.fsync(output);
            }
            Intent complete = new Intent(app, UpdateInstallReceiver.class).setPackage(app.getPackageName());
            // The installer adds status extras to this intent, which is why it must be mutable on
            // API 31 and above; using sessionId as request code gives each session its own
            // PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(PendingIntent.getBroadcast(app, sessionId, complete, flags).getIntentSender());
        } catch (IOException | RuntimeException error) {
            // Any failure after the session was created abandons it so no half-written session is
            // left open.
            installer.abandonSession(sessionId);
            throw error;
        }
    }

    /**
     * Long.MAX_VALUE on any failure means no remote version is treated as newer and
     * findLatestUpdateFile finds nothing.
     */
    public static long getInstalledVersionCode(Context context) {
        try {
            return getVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (Exception error) {
            return Long.MAX_VALUE;
        }
    }

    public static long getVersionCode(PackageInfo info) {
        // Before API 28 only the int versionCode exists; masking with 0xffffffffL reads it as
        // unsigned so it compares like the long form.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode & 0xffffffffL;
    }

    /**
     * Throws "package" unless the archive parses, names this app and carries exactly the version
     * code the manifest announced; on API 28+ it also requires a signer shared with the installed
     * app.
     */
    public static void verifyPackageArchive(Context context, File apk, long expectedVersionCode)
            throws PackageManager.NameNotFoundException, IOException {
        PackageManager packageManager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (downloaded == null || !context.getPackageName().equals(downloaded.packageName)
                || getVersionCode(downloaded) != expectedVersionCode) throw new IOException("package");
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (downloaded.signingInfo == null || installed.signingInfo == null) return;
            // With a single signer the certificate history is used, which also lists earlier
            // certificates from key rotation; with several signers the current signer set is used.
            Signature[] downloadedSigners = downloaded.signingInfo.hasMultipleSigners()
                    ? downloaded.signingInfo.getApkContentsSigners()
                    : downloaded.signingInfo.getSigningCertificateHistory();
            // Accepts as soon as any installed signer's encoded bytes equal any downloaded
            // signer's; without a match it throws "signer".
            for (Signature installedSigner : installed.signingInfo.getApkContentsSigners()) {
                for (Signature downloadedSigner : downloadedSigners) {
                    if (Arrays.equals(installedSigner.toByteArray(), downloadedSigner.toByteArray())) return;
                }
            }
            throw new IOException("signer");
        }
    }

    /**
     * Synchronized on the class together with the other tap methods, so each read-modify-write of
     * the "taps" string cannot interleave with another; failures are dropped silently.
     */
    public static synchronized void recordAnnouncementTap(Context context, long id) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(ANNOUNCEMENT_PREFS, Context.MODE_PRIVATE);
            preferences.edit().putString("taps", addTapId(id, preferences.getString("taps", "[]"))).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Removes only the ids the caller reports, so taps recorded after the report was built stay
     * stored.
     */
    public static synchronized void clearAnnouncementTaps(Context context, JSONArray reported) {
        if (reported.length() == 0) return;
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(ANNOUNCEMENT_PREFS, Context.MODE_PRIVATE);
        preferences.edit().putString("taps", removeTapIds(preferences.getString("taps", "[]"), reported)).apply();
    }

    /**
     * A corrupt stored string yields an empty array instead of an exception.
     */
    public static synchronized JSONArray getAnnouncementTaps(Context context) {
        String stored = context.getApplicationContext()
                .getSharedPreferences(ANNOUNCEMENT_PREFS, Context.MODE_PRIVATE).getString("taps", "[]");
        try {
            return new JSONArray(stored);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Returns the updated JSON string: ids of zero or less and ids already present leave the list
     * unchanged, and after appending, the oldest entries are dropped until at most 20 remain, so a
     * 21st id pushes out index 0.
     */
    public static String addTapId(long id, String stored) {
        JSONArray taps;
        try { taps = new JSONArray(stored); }
        catch (Exception ignored) { taps = new JSONArray(); }
        if (id <= 0) return taps.toString();
        for (int index = 0; index < taps.length(); index++) {
            if (taps.optLong(index) == id) return taps.toString();
        }
        taps.put(id);
        while (taps.length() > 20) taps.remove(0);
        return taps.toString();
    }

    /**
     * Non-numeric entries read as 0 through optLong, both in the sent set and in the stored list.
     */
    public static String removeTapIds(String stored, JSONArray sent) {
        Set<Long> acknowledged = new HashSet<>();
        for (int index = 0; index < sent.length(); index++) acknowledged.add(sent.optLong(index));
        JSONArray remaining;
        try { remaining = new JSONArray(stored); }
        catch (Exception ignored) { remaining = new JSONArray(); }
        JSONArray filtered = new JSONArray();
        for (int index = 0; index < remaining.length(); index++) {
            if (!acknowledged.contains(remaining.optLong(index))) filtered.put(remaining.optLong(index));
        }
        return filtered.toString();
    }

    /**
     * Returns true once the notification is posted and false if building or posting throws a
     * RuntimeException.
     */
    public static boolean showAnnouncementNotification(Context context, NotificationManager manager,
                                                        JSONObject announcement) {
        try {
            // Creating a channel that already exists does not reset it, so this runs on every
            // call.
            manager.createNotificationChannel(new NotificationChannel(ANNOUNCEMENT_CHANNEL,
                    TunnelHelper.useEnglish ? "Geny announcements" : "Annonces Geny",
                    NotificationManager.IMPORTANCE_HIGH));
            long id = announcement.optLong("id");
            Intent open = new Intent(context, AnnouncementTap.class)
                    .putExtra("id", id).putExtra("url", announcement.optString("url"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Example: id 12345 gives request code 12345 % 100000 + 100 = 12445, so different
            // announcements get separate PendingIntents while the same id reuses and updates its
            // own.
            PendingIntent action = PendingIntent.getActivity(context, (int) (id % 100_000) + 100, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String message = announcement.optString("body");
            Notification notification = new Notification.Builder(context, ANNOUNCEMENT_CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(announcement.optString("title"))
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentIntent(action)
                    .setAutoCancel(true)
                    .build();
            // Example: id 12345 posts under 80 + 345 = 425; non-negative ids land in 80..1079,
            // away from the update id 78, and ids equal modulo 1000 share one slot, so the later
            // replaces the earlier.
            manager.notify(80 + (int) (id % 1000), notification);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Posts an inbox message and a notification for the newest prepared APK, once per version
     * code.
     */
    public static void notifyUpdateReady(Context context) {
        File update = findLatestUpdateFile(context);
        if (update == null) return;
        long version = parseVersionCode(update.getName());
        SharedPreferences preferences = context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE);
        // A version already announced, or an older one, is skipped, so repeated checks do not
        // notify again.
        if (preferences.getLong("notified_code", 0) >= version) return;
        // Empty when the archive's version name cannot be read, in which case the text says "new"
        // or "récente" instead.
        String name = getDownloadedVersionName(context);
        TunnelHelper.addInboxMessage(context, "update:" + version,
                TunnelHelper.useEnglish ? "Geny update available" : "Mise à jour Geny disponible",
                "Version " + (name.isEmpty() ? (TunnelHelper.useEnglish ? "new" : "récente") : name)
                        + (TunnelHelper.useEnglish ? " is ready to install." : " prête à installer."), "");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel("geny_updates",
                TunnelHelper.useEnglish ? "Updates" : "Mises à jour", NotificationManager.IMPORTANCE_DEFAULT));
        Intent openInstaller = new Intent(context, MainActivity.class)
                .setAction(EXTRA_INSTALL_UPDATE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Fixed request code 2 together with FLAG_UPDATE_CURRENT keeps a single PendingIntent for
        // the install action.
        PendingIntent action = PendingIntent.getActivity(context, 2, openInstaller,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            Notification notification = new Notification.Builder(context, "geny_updates")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(TunnelHelper.useEnglish ? "Geny update available" : "Mise à jour Geny disponible")
                    .setContentText("Version " + (name.isEmpty() ? (TunnelHelper.useEnglish ? "new" : "récente")
                            : name) + (TunnelHelper.useEnglish ? " is ready. Tap to install." : " prête. Touchez pour installer."))
                    .setContentIntent(action)
                    .setAutoCancel(true)
                    .build();
            manager.notify((int) UPDATE_NOTIFICATION_ID, notification);
            // Recorded only after notify succeeds, so a failed post is tried again on the next
            // call.
            preferences.edit().putLong("notified_code", version).apply();
        } catch (RuntimeException ignored) {}
    }

public static String getDownloadedVersionName(Context context) {
        File update = findLatestUpdateFile(context);
        if (update == null) return "";
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(update.getAbsolutePath(), 0);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

/**
 * Starts from the installed version code and keeps only a strictly larger file, so it returns null
 * unless some file is newer than the installed app.
 */
public static File findLatestUpdateFile(Context context) {
        File[] files = new File(context.getNoBackupFilesDir(), "updates").listFiles();
        if (files == null) return null;
        File result = null;
        long best = getInstalledVersionCode(context);
        for (File file : files) {
            long version = parseVersionCode(file.getName());
            if (version > best) {
                best = version;
                result = file;
            }
        }
        return result;
    }

    public static SharedPreferences getUpdatePrefs(Context context) {
        return context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads the file in 64 KiB chunks and returns 64 lowercase hex digits, two per digest byte.
     */
    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) > 0) digest.update(buffer, 0, count);
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) result.append(String.format("%02x", value));
        return result.toString();
    }

    /**
     * Both expires_at and now are Unix seconds; a missing expires_at reads as 0 and therefore
     * shows as ended.
     */
    public static String formatTimeLeft(JSONObject plan, long now) {
        long seconds = Math.max(0, plan.optLong("expires_at") - now);
        if (seconds == 0) return TunnelHelper.useEnglish ? "Ended" : "Terminé";
        // Rounds up to whole minutes: 61 seconds shows as 2 min.
        if (seconds < 3600) return ((seconds + 59) / 60) + (TunnelHelper.useEnglish ? " min left" : " min restantes");
        // Rounds up to whole hours below one day: 3601 seconds shows as 2 h.
        if (seconds < 86400) return ((seconds + 3599) / 3600) + (TunnelHelper.useEnglish ? " h left" : " h restantes");
        // From one day on, days and leftover hours are truncated: 90,000 seconds gives 1 d 1 h.
        return (seconds / 86400) + (TunnelHelper.useEnglish ? " d " : " j ")
                + ((seconds % 86400) / 3600) + (TunnelHelper.useEnglish ? " h left" : " h restants");
    }

    /**
     * Builds a smooth line through the first count values, with x spread from x1 to x2 by index
     * and y measured upward from y2 to y1 in proportion to value / maximum.
     */
    public static Path buildChartPath(double[] values, int count, double maximum,
                                       float x1, float x2, float y1, float y2, float chartWidth) {
        Path path = new Path();
        float previousX = 0;
        float previousY = 0;
        for (int index = 0; index < count; index++) {
            // Dividing by at least 1 keeps a zero or tiny chartWidth from blowing up, and the
            // clamp keeps later points at x2.
            float fraction = Math.min(1f, index / Math.max(1f, chartWidth));
            float x = x1 + (x2 - x1) * fraction;
            float y = y2 - (y2 - y1) * (float) (values[index] / maximum);
            if (index == 0) path.moveTo(x, y);
            else {
                // Both control points share the horizontal midpoint, giving each segment flat
                // tangents at its ends and an S-shaped join between points.
                float controlX = (previousX + x) / 2f;
                path.cubicTo(controlX, previousY, controlX, y, x, y);
            }
            previousX = x;
            previousY = y;
        }
        return path;
    }

    public static long getQuotaBytes(JSONObject item) {
        // isNull is also true when the key is absent, so a missing or null quota both give -1, the
        // unlimited marker formatBytes shows as "Unlimited".
        return item.isNull("quota_bytes") ? -1 : item.optLong("quota_bytes");
    }

    /**
     * A blocked effective status wins; otherwise a raw "active" status reads as active, and
     * anything else asks for a refresh.
     */
    public static String getPlanStatusText(JSONObject plan, long now) {
        String effective = getEffectiveStatus(plan, now);
        if (isAccessBlocked(effective)) {
            return getStatusTitle(effective);
        } else if ("active".equals(plan.optString("status"))) {
            return TunnelHelper.useEnglish ? "Plan active" : "Forfait actif";
        }
        return TunnelHelper.useEnglish ? "Status to refresh" : "État à actualiser";
    }

/**
 * Returns a blocking status as stored, turns an "active" plan whose expires_at lies in the past
 * into "expired", and gives "" for everything else; an expires_at of 0 means no expiry.
 */
public static String getEffectiveStatus(JSONObject plan, long now) {
        if (plan == null) return "";
        String status = plan.optString("status");
        if ("revoked".equals(status) || "expired".equals(status) || "exhausted".equals(status)) {
            return status;
        }
        long expires = plan.optLong("expires_at", 0);
        if ("active".equals(status) && expires > 0 && expires <= now) {
            return "expired";
        }
        return "";
    }

    /**
     * Quota level of a subscription at now (Unix seconds): 100 when access is blocked (expired,
     * exhausted or revoked), else getUsageLevel's 0, 80, 90 or 100. No subscription gives 0.
     */
    public static int quotaState(JSONObject subscription, long now) {
        if (subscription == null) return 0;
        return isAccessBlocked(getEffectiveStatus(subscription, now)) ? 100
                : ErrorMessages.getUsageLevel(subscription);
    }

    /**
     * A used-up or blocked plan renews the session ticket early, so the server's answer decides.
     */
    public static boolean needsRenewal(int quotaLevel) {
        return quotaLevel >= 100;
    }

    /**
     * The fraction is clamped to 0..1 and each ARGB channel is blended linearly with truncation:
     * halfway from alpha 0 to 255 gives 127.
     */
    public static int interpolateColor(float fraction, int from, int to) {
        fraction = Math.max(0f, Math.min(1f, fraction));
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.argb(a, r, g, b);
    }
}
