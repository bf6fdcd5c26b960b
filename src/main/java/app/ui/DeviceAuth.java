/*
 * Enrolls this device with a remote HTTPS API and keeps the local secrets and account state that
 * enrollment depends on. An EC P-256 signing key and an AES-GCM storage key live in the Android
 * keystore. When keystore failures persist, ensureKeys uses the refusal record in keys.refused to
 * decide to move them to a software key file instead. Account state is a JSON object sealed with
 * the storage key in access.bin through readAccess and saveAccess, and each read-modify-write of
 * it here holds accountLock. That state includes the device id, API base, tunnel keys, per-network
 * session tickets and subscription. activate enrolls the device, getSession, renewSession and
 * cachedSession obtain or reuse session tickets, and syncDevice pushes device details and merges
 * the reply. postJson carries every request and maps HTTP failures to exception types.
 */
package app.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.security.KeyStoreException;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceAuth {
    /**
     * Longest wait, in milliseconds, that sync and Play requests give buildDeviceIds for the
     * device identifier lookup; activation passes 10000 instead.
     */
    private static final long PROBE_DEADLINE_MS = 3000;

    /**
     * Always the application context, taken in the constructor, so an instance never holds on to
     * an activity.
     */
    public final Context context;
    /**
     * Sealed account state, written as a version byte, a 12-byte IV and the GCM ciphertext; it
     * lives in the no-backup directory, which Android excludes from automatic backup.
     */
    public final AtomicFile accessFile;

    /**
     * Static, so the throwaway instances made by isActivated and getApiBase serialize on the same
     * monitor as every instance that rewrites access.bin.
     */
    public static final Object accountLock = new Object();

    /**
     * JSON text of the last active subscription seen, or empty when none is known; getSubscription
     * parses it without touching disk.
     */
    public static volatile String subscriptionCache = "";

    /**
     * Incremented by mergeResponse whenever a reply carries an active subscription; syncDevice
     * compares it before and after its network calls to detect an interleaved merge.
     */
    public static long subscriptionVersion;
    /**
     * Last community array as JSON text; syncDevice seeds it from stored state only while it still
     * holds the empty array.
     */
    public static volatile String communityJson = "[]";
    /**
     * Guards each read, update and write of the keys.refused record in clearRefused, markRefused
     * and handleKeyError.
     */
    public static final Object refusalLock = new Object();

    /**
     * Number confirmed by the server or given at activation, stored without a leading plus, or
     * empty.
     */
    public static volatile String whatsappNumber = "";

    /**
     * Reason text the server gave in whatsapp_error, or empty when the field is absent or JSON
     * null.
     */
    public static volatile String whatsappError = "";

    /**
     * True when the server reports no number and none is waiting in whatsapp_pending.
     */
    public static volatile boolean whatsappRequired;
    /**
     * Set when signRelayRequest hits a key error that handleKeyError classifies as an explicit
     * refusal; cleared after the next successful signature.
     */
    public static volatile boolean signingKeyInvalid;
    /**
     * Set by ensureIdentityKey only when it generated a new keystore pair; ensureKeys resets it
     * before generating and returns it on success.
     */
    public boolean identityCreated;
    /**
     * Refusal windows: failures must span at least one minute (FAST), or ten minutes (SLOW) when
     * transient, with no gap above ten minutes; an explicit refused stamp stays active for 24
     * hours (STALE); keystore entries are replaced at most once per seven days (ALERT).
     */
    private static final long REFUSAL_FAST_MS = 60000L;
    private static final long REFUSAL_SLOW_MS = 600000L;
    private static final long REFUSAL_STALE_MS = 86400000L;
    private static final long REFUSAL_ALERT_MS = 604800000L;

    /**
     * Does no I/O beyond building the AtomicFile, which is why static helpers can create an
     * instance per call.
     */
    public DeviceAuth(Context context) {
        this.context = context.getApplicationContext();
        // AtomicFile keeps a backup while a write is in progress, so an interrupted write leaves
        // either the old or the new whole file.
        accessFile = new AtomicFile(new File(this.context.getNoBackupFilesDir(), "access.bin"));
    }

    /**
     * Makes sure usable keys exist and returns true when the device identity is new. An existing
     * software key file ends early with false. Otherwise it tries the keystore; a registered
     * device whose failures have not yet become a refusal records the failure and throws so its
     * keys are not lost. Past that, keystore entries are wiped and regenerated once per window,
     * and if the refusal still holds, software keys are written. activate uses the result to
     * decide whether stored state tied to the old signing key must be dropped.
     */
    public final boolean ensureKeys(boolean secureExists)
            throws IOException, InterruptedException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            JSONException {
        // A readable software key file means the fallback is already in use, so nothing changes
        // and no new identity is reported.
        if (readKeys() != null) return false;
        // Cleared first because ensureIdentityKey only ever sets it, and the value returned below
        // must reflect this call.
        identityCreated = false;

        // With an existing account (secureExists true) only the probe runs and nothing is
        // generated, so a registered device keeps the keys it already has.
        Exception failure = retryKeyGen(!secureExists);
        // Read once here; markRefused, the replacement stamp and the final write all update this
        // same object so no field is lost between steps.
        JSONObject state = readRefused();
        // Success ends any failure streak, and the result says whether ensureIdentityKey had to
        // create the identity pair.
        if (failure == null) {
            clearRefused();
            return identityCreated;
        }

        // isRefusalActive is checked against the state before this failure is recorded. Example: a
        // first failure at t=0 stores since=last=0 and throws; a second failure at t=70 s sees
        // last 70 s ago (at most ten minutes) and a streak of 70 s (at least one minute), so it
        // goes on to replacement instead of throwing.
        if (secureExists && !isRefusalActive(failure, state)) {
            markRefused(state);
            throw new WrappedIoException(failure);
        }

        long now = System.currentTimeMillis();
        // A replaced stamp that is missing, lies in the future after a clock change, or is at
        // least seven days old allows the wipe-and-regenerate step below.
        long replaced = state.optLong("replaced");
        // Replace the keystore entries at most once a week.
        if (replaced <= 0 || now < replaced
                || now - replaced >= REFUSAL_ALERT_MS) {
            try {
                KeyStore store = loadKeyStore();
                store.deleteEntry("geny.identity.v1");
                store.deleteEntry("geny.storage.v1");
            } catch (Exception ignored) {
                // Generation below reports the real failure.
            }
            // The aliases were just deleted, so passing true makes ensureIdentityKey and
            // ensureStorageKey generate both keys afresh before the probe.
            failure = retryKeyGen(true);
            // Stamped whether or not regeneration worked, so a keystore that keeps failing is
            // wiped at most once per window.
            state.put("replaced", now);
            // On success the streak fields are dropped but replaced and any refused stamp stay in
            // the record.
            if (failure == null) {
                state.remove("since");
                state.remove("last");
                writeRefused(state);
                return true;
            }
        }

        // Reached when replacement was skipped or also failed; until the refusal is active, the
        // failure is recorded and thrown rather than switching to software keys.
        if (!isRefusalActive(failure, state)) {
            markRefused(state);
            throw new WrappedIoException(failure);
        }

        // Removing the keystore aliases means a later ensureStorageKey or ensureIdentityKey call
        // starts from no keystore entries at all.
        try {
            KeyStore store = loadKeyStore();
            store.deleteEntry("geny.identity.v1");
            store.deleteEntry("geny.storage.v1");
        } catch (Exception ignored) {
            // Best effort; software keys are used from here on.
        }

        // Fall back to software keys kept in a private file.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // Same curve as the keystore identity key, so signing code using SHA256withECDSA works
        // with either source.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keys = generator.generateKeyPair();
        // 32 random bytes form the AES-256 key that createCipher reads back from the box field.
        byte[] storage = new byte[32];
        new SecureRandom().nextBytes(storage);

        // All three fields must be present, or readKeys treats the file as unreadable and deletes
        // it.
        byte[] data = new JSONObject()
                .put("sign", Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP))
                .put("public", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP))
                .put("box", Base64.encodeToString(storage, Base64.NO_WRAP))
                .toString().getBytes(StandardCharsets.UTF_8);
        // The raw key copy is zeroed once it has been Base64-encoded into the JSON.
        Arrays.fill(storage, (byte) 0);

        // Written to a .part file first, synced to disk, then renamed, so readKeys never sees a
        // half-written key file.
        File keyFile = new File(context.getNoBackupFilesDir(), "keys.bin");
        File tmp = new File(keyFile.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            out.getFD().sync();
        } finally {
            Arrays.fill(data, (byte) 0);
        }
        // A failed rename throws a bare IOException and leaves the .part file behind; keys.bin is
        // only ever replaced whole.
        if (!tmp.renameTo(keyFile)) throw new IOException();
        // Software keys now work, so the failure streak is cleared while replaced is kept.
        state.remove("since");
        state.remove("last");
        writeRefused(state);
        return true;
    }

    /**
     * Runs key generation (when the argument is true) plus runProbe up to three times, sleeping
     * 500 ms after the first failure and 1000 ms after the second. Returns null on success or the
     * exception from the third attempt; an interrupt during a sleep propagates.
     */
    public final Exception retryKeyGen(boolean secureExists)
            throws InterruptedException {
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                if (secureExists) ensureIdentityKey();
                runProbe();
                return null;
            } catch (Exception e) {
                // The last attempt returns its exception instead of sleeping again.
                if (attempt == 2) return e;
                Thread.sleep(500L << attempt);
            }
        }
        return null;
    }

    /**
     * The existence check skips the lock and the file read on the common path where no refusal was
     * ever written.
     */
    public final void clearRefused() {
        if (!new File(context.getNoBackupFilesDir(), "keys.refused").exists()) return;
        synchronized (refusalLock) {
            JSONObject state = readRefused();
            // Only rewrites the file when there is a streak or a refused stamp to drop; replaced
            // is always kept.
            if (state.has("since") || state.has("refused")) {
                state.remove("since");
                state.remove("last");
                state.remove("refused");
                writeRefused(state);
            }
        }
    }

    /**
     * Proves both keys work by encrypting and decrypting a fixed value with the storage key and
     * signing and verifying it with the identity key, throwing on any mismatch or key error.
     * ensureKeys relies on the exception to detect an unusable keystore or key file.
     */
    public final void runProbe()
            throws IOException, GeneralSecurityException, JSONException {
        // The same bytes serve as plaintext and associated data; the value only needs to be fixed
        // and non-empty.
        byte[] clearText = associatedData("probe");

        // A null IV lets the keystore choose it, or createCipher picks 12 random bytes for
        // software keys; getIV then hands that IV to the decrypting cipher.
        Cipher encrypt = createCipher(Cipher.ENCRYPT_MODE, null);
        encrypt.updateAAD(clearText);
        byte[] cipherText = encrypt.doFinal(clearText);
        Cipher decrypt = createCipher(Cipher.DECRYPT_MODE, encrypt.getIV());
        decrypt.updateAAD(clearText);
        if (!Arrays.equals(decrypt.doFinal(cipherText), clearText)) {
            throw new GeneralSecurityException("probe mismatch");
        }

        // Verification uses the stored public key bytes, so the probe also fails when the private
        // and public halves do not belong together.
        Signature sign = Signature.getInstance("SHA256withECDSA");
        sign.initSign(getSigningKey());
        sign.update(clearText);
        byte[] signature = sign.sign();
        Signature verify = Signature.getInstance("SHA256withECDSA");
        verify.initVerify(KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(getIdentityPublicKey())));
        verify.update(clearText);
        if (!verify.verify(signature)) throw new SignatureException("probe mismatch");
    }

    /**
     * Records a failure at the current time. A new streak starts when since is missing, the
     * timestamps are out of order, the clock went backwards, or the previous failure is more than
     * ten minutes old. Example: since=1000, last=5000, now=700000 gives a gap of 695000 ms, so
     * since becomes 700000.
     */
    public final void markRefused(JSONObject state) {
        synchronized (refusalLock) {
            long now = System.currentTimeMillis();
            long since = state.optLong("since");
            long last = state.optLong("last");
            try {
                // last < since or now < last can only come from a corrupted record or a clock
                // change, so the streak restarts rather than counting across it.
                if (since <= 0 || last < since || now < last
                        || now - last > REFUSAL_SLOW_MS) {
                    state.put("since", now);
                }
                state.put("last", now);
            } catch (JSONException ignored) {
            }
            // Written even if put failed, so the record on disk matches whatever the object holds.
            writeRefused(state);
        }
    }

    /**
     * True in three cases: a refused stamp set less than 24 hours ago; a permanent key
     * invalidation that is not a transient keystore error; or a streak whose last failure was at
     * most ten minutes ago and which began at least one minute ago, ten minutes for transient
     * errors. Example: since=0, last=300000, now=400000 with a transient error gives a 400000 ms
     * streak, under 600000, so false.
     */
    public static boolean isRefusalActive(Exception failure, JSONObject state) {
        long since = state.optLong("since");
        long last = state.optLong("last");
        long refused = state.optLong("refused");
        long now = System.currentTimeMillis();
        // refused <= now ignores a stamp that lies in the future after a clock change.
        if (refused > 0 && refused <= now && now - refused < REFUSAL_STALE_MS) {
            return true;
        }
        boolean transient_ = false;
        // KeyStoreException.isTransientFailure exists only from API 33, so on older releases every
        // failure counts as non-transient.
        if (Build.VERSION.SDK_INT >= 33) {
            for (Throwable cause = failure; cause != null;
                    cause = cause.getCause()) {
                if (cause instanceof KeyStoreException
                        && ((KeyStoreException) cause).isTransientFailure()) {
                    transient_ = true;
                    break;
                }
            }
        }
        // Transient failures skip the invalidation test and can only become active through the
        // slower streak rule.
        if (!transient_ && isKeyInvalidated(failure)) return true;
        // The ordering checks reject records whose timestamps were corrupted or left in the future
        // by a clock change.
        return since > 0 && since <= last && last <= now
                && now - last <= REFUSAL_SLOW_MS
                && now - since >= (transient_
                        ? REFUSAL_SLOW_MS : REFUSAL_FAST_MS);
    }

    /**
     * Walks the cause chain looking for a key that can no longer be used.
     * KeyPermanentlyInvalidatedException counts at any depth, as do keystore messages about
     * missing, corrupt, incompatible or unsupported key blobs. On API 33 and later, a transient or
     * system keystore error ends the walk with false even if a deeper cause would match.
     */
    public static boolean isKeyInvalidated(Exception failure) {
        for (Throwable cause = failure; cause != null;
                cause = cause.getCause()) {
            if (cause instanceof KeyPermanentlyInvalidatedException) return true;
            // Checked before the message so a transient or system keystore error never matches on
            // its text.
            if (Build.VERSION.SDK_INT >= 33 && cause instanceof KeyStoreException) {
                KeyStoreException store = (KeyStoreException) cause;
                if (store.isTransientFailure() || store.isSystemError()) return false;
            }
            // String.valueOf turns a null message into "null", which matches none of the markers
            // below.
            String message = String.valueOf(cause.getMessage());
            if (message.contains("Invalid key blob")
                    || message.contains("Key blob corrupted")
                    || message.contains("Key not found")
                    || message.contains("Incompatible ")
                    || message.contains("Unsupported ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Consumes the notifications and app entries of a server reply and removes both keys, so
     * mergeResponse and saveAccess never store them. Each new announcement goes to the inbox and
     * is shown as a notification or, failing that, queued in pending. An app version newer than
     * the installed or downloaded one may start an update check. Any failure while handling
     * announcements is dropped, so a bad notice never fails the request that carried it.
     */
    public final void applyNotifications(JSONObject response) {
        Context context = this.context;
        JSONArray notices = response.optJSONArray("notifications");
        // Held on UpdateHelper.class so announcement bookkeeping is serialized with any other code
        // locking that class.
        synchronized (UpdateHelper.class) {
            if (notices != null && notices.length() != 0) {
                Context applicationContext = context.getApplicationContext();
                try {
                    SharedPreferences preferences = applicationContext
                            .getSharedPreferences("geny_announcements", 0);
                    HashSet<String> seen = new HashSet<>(
                            preferences.getStringSet("seen", new HashSet<>()));
                    JSONArray pending = new JSONArray(preferences.getString("pending", "[]"));
                    NotificationManager manager =
                            applicationContext.getSystemService(NotificationManager.class);
                    boolean enabled = manager != null && manager.areNotificationsEnabled();
                    for (int index = 0; index < notices.length(); index++) {
                        JSONObject notice = notices.optJSONObject(index);
                        // seen.add comes last, so notices without a positive id or a title never
                        // use up an id, and a repeated id in the same batch is skipped.
                        if (notice != null && notice.optLong("id") > 0L
                                && !notice.optString("title").isEmpty()
                                && seen.add(String.valueOf(notice.optLong("id")))) {
                            TunnelHelper.addInboxMessage(applicationContext, "news:" + notice.optLong("id"),
                                    notice.optString("title"), notice.optString("body"),
                                    notice.optString("url"));
                            if (!enabled || !UpdateHelper.showAnnouncementNotification(applicationContext,
                                    manager, notice)) {
                                pending.put(notice);
                            }
                        }
                    }
                    // Keep only the 50 newest announcement ids.
                    if (seen.size() > 50) {
                        // Ids are sorted numerically and the smallest dropped; with 53 ids, the 3
                        // lowest are removed and 50 remain.
                        long[] ids = seen.stream().mapToLong(Long::parseLong).sorted().toArray();
                        for (int index = 0; index < ids.length - 50; index++) {
                            seen.remove(String.valueOf(ids[index]));
                        }
                    }
                    // Pending holds at most five notices, dropping the oldest from the front.
                    while (pending.length() > 5) {
                        pending.remove(0);
                    }
                    preferences.edit().putStringSet("seen", seen)
                            .putString("pending", pending.toString()).apply();
                } catch (Exception ignored) {
                }
            }
        }
        // Removed even when absent or empty, so every reply leaves here without the key.
        response.remove("notifications");
        Context appContext = this.context;
        JSONObject app = response.optJSONObject("app");
        if (app != null) {
            Context applicationContext = appContext.getApplicationContext();
            // The target version compares against a downloaded update file's version when one
            // exists, otherwise the installed version; no check starts while one is checking or
            // downloading.
            long latest = app.optLong("android2", 0L);
            File downloaded = UpdateHelper.findLatestUpdateFile(applicationContext);
            if (latest > (downloaded == null
                    ? UpdateHelper.getInstalledVersionCode(applicationContext)
                    : UpdateHelper.parseVersionCode(downloaded.getName()))
                    && !UpdateHelper.updateChecking && !UpdateHelper.updateDownloading) {
                long now = System.currentTimeMillis();
                // At most one hint-triggered check per 120000 ms (two minutes); a hint_check time
                // in the future gives a negative gap and suppresses checks until the clock passes
                // it.
                if (now - applicationContext.getSharedPreferences("geny_update", 0)
                        .getLong("hint_check", 0L) >= 120000L) {
                    applicationContext.getSharedPreferences("geny_update", 0).edit()
                            .putLong("hint_check", now).apply();
                    UpdateHelper.startUpdateCheck(applicationContext, true);
                }
            }
        }
        response.remove("app");
    }

    /**
     * True only when both device_id and api are stored; any read or decrypt failure counts as not
     * activated.
     */
    public static boolean isActivated(Context context) {
        synchronized (accountLock) {
            try {
                JSONObject access = new DeviceAuth(context).readAccess();
                return !access.optString("device_id").isEmpty()
                        && !access.optString("api").isEmpty();
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Returns the stored API base, or ActivationCode.primaryUrl when none is stored or the state
     * cannot be read.
     */
    public static String getApiBase(Context context) {
        synchronized (accountLock) {
            try {
                String api = new DeviceAuth(context).readAccess().optString("api");
                if (!api.isEmpty()) return api;
            } catch (Exception ignored) {
                // Falls back to the primary endpoint.
            }
            return ActivationCode.primaryUrl;
        }
    }

    /**
     * Works only from subscriptionCache, returning null when it is empty, unparsable or lacks the
     * required fields.
     */
    public static JSONObject getSubscription() {
        try {
            return subscriptionCache.isEmpty() ? null
                    : activeSubscription(new JSONObject(subscriptionCache));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Accepts either a subscription object or a wrapper holding one under subscription. It returns
     * the object only when it has period_id, status and expires_at, and returns null for null
     * input. Example: {"subscription":{"period_id":…,"status":…,"expires_at":…}} has no top-level
     * period_id, so it is unwrapped and returned.
     */
    public static JSONObject activeSubscription(JSONObject value) {
        JSONObject subscription = value != null && !value.has("period_id")
                && value.optJSONObject("subscription") != null
                ? value.optJSONObject("subscription") : value;
        return subscription != null && subscription.has("period_id")
                && subscription.has("status") && subscription.has("expires_at")
                ? subscription : null;
    }

    /**
     * Prefers the SIM operator of the default data subscription and falls back to the default
     * TelephonyManager. Only a 5- or 6-digit code, the length of an MCC plus MNC, is accepted, and
     * any other value or exception yields an empty string.
     */
    public static String getCarrierId(Context context) {
        try {
            TelephonyManager telephony = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony == null) return "";
            // INVALID_SUBSCRIPTION_ID means no default data SIM is set, so the per-subscription
            // lookup is skipped.
            int selected = SubscriptionManager.getDefaultDataSubscriptionId();
            if (selected != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                TelephonyManager selectedTelephony =
                        telephony.createForSubscriptionId(selected);
                String selectedCarrier = selectedTelephony != null
                        ? selectedTelephony.getSimOperator() : null;
                if (selectedCarrier != null
                        && selectedCarrier.matches("[0-9]{5,6}")) {
                    return selectedCarrier;
                }
            }

            String carrier = telephony.getSimOperator();
            return carrier != null && carrier.matches("[0-9]{5,6}")
                    ? carrier : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * AndroidKeyStore must be loaded before use; load(null) takes no input stream or password for
     * this provider.
     */
    public static KeyStore loadKeyStore()
            throws IOException, java.security.KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    /**
     * Creates the storage key first, then a keystore P-256 pair for SHA-256 ECDSA signing unless
     * the identity alias already exists.
     */
    public final void ensureIdentityKey()
            throws IOException, InvalidAlgorithmParameterException,
            java.security.KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException {
        ensureStorageKey();
        // An existing identity is never replaced here; only ensureKeys deletes the alias to force
        // a new one.
        if (loadKeyStore().containsAlias("geny.identity.v1")) return;
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(
                "geny.identity.v1",
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build());
        generator.generateKeyPair();
        // Set only after generation succeeds, so a failure leaves the flag as ensureKeys reset it.
        identityCreated = true;
    }

    /**
     * Skipped when a software key file exists, because createCipher then never reads the keystore,
     * or when the alias already exists. Randomized encryption is required, so the keystore chooses
     * every encryption IV, which is why createCipher passes no IV on the keystore encrypt path.
     */
    public final void ensureStorageKey()
            throws IOException, InvalidAlgorithmParameterException,
            java.security.KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException {
        if (readKeys() != null || loadKeyStore().containsAlias("geny.storage.v1")) {
            return;
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("geny.storage.v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        generator.generateKey();
    }

    /**
     * Software key file first, otherwise the keystore entry; getKey returns null when the alias
     * does not exist.
     */
    public final PrivateKey getSigningKey()
            throws IOException, java.security.KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, JSONException {
        JSONObject file = readKeys();
        if (file == null) {
            return (PrivateKey) loadKeyStore()
                    .getKey("geny.identity.v1", null);
        }
        return KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(file.getString("sign"),
                        Base64.NO_WRAP)));
    }

    /**
     * Returns the X.509 SubjectPublicKeyInfo bytes from either source; activate sends them
     * Base64-encoded as signing_key and compares them with the stored one.
     */
    public final byte[] getIdentityPublicKey()
            throws IOException, java.security.KeyStoreException, NoSuchAlgorithmException,
            CertificateException, JSONException {
        JSONObject file = readKeys();
        return file == null
                ? loadKeyStore().getCertificate("geny.identity.v1")
                        .getPublicKey().getEncoded()
                : Base64.decode(file.getString("public"), Base64.NO_WRAP);
    }

    /**
     * Build and app version details sent with enrollment, sync and Play requests.
     */
    public final JSONObject getDeviceInfo()
            throws PackageManager.NameNotFoundException, JSONException {
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        return new JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("brand", Build.BRAND)
                .put("model", Build.MODEL)
                .put("android_version", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("app_version", info.versionName)
                .put("app_build", UpdateHelper.getVersionCode(info));
    }

    /**
     * Returns an empty string when ANDROID_ID is unavailable; otherwise a hash of the ID with a
     * fixed prefix, so the raw ID is not sent as-is.
     */
    public final String getDeviceHash() {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return androidId == null || androidId.isEmpty() ? ""
                : DeviceIdentity.sha256Hex("geny-trial-v1:" + androidId);
    }

    /**
     * Builds an AES-GCM cipher with a 128-bit tag from the software box key when keys.bin is
     * readable, otherwise from the keystore storage key. Encryption passes a null IV, decryption
     * the stored one.
     */
    public final Cipher createCipher(int mode, byte[] iv)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, java.security.KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException,
            NoSuchPaddingException, JSONException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        JSONObject file = readKeys();
        if (file == null) {
            Key key = loadKeyStore().getKey("geny.storage.v1", null);
            // With a keystore key and no IV, init lets the keystore choose the IV, as randomized
            // encryption requires.
            if (iv == null) {
                cipher.init(mode, key);
            } else {
                cipher.init(mode, key,
                        new GCMParameterSpec(128, iv));
            }
            return cipher;
        }
        // Software keys need an explicit IV, so 12 random bytes are drawn, matching the IV length
        // readEncrypted cuts out.
        if (iv == null) {
            iv = new byte[12];
            new SecureRandom().nextBytes(iv);
        }
        cipher.init(mode,
                new SecretKeySpec(Base64.decode(file.getString("box"),
                        Base64.NO_WRAP), "AES"),
                new GCMParameterSpec(128, iv));
        return cipher;
    }

    /**
     * Binds each sealed file to this package and its use, for example <package>/access/v1, so one
     * file's contents fail the tag check when opened as another.
     */
    public final byte[] associatedData(String usage) {
        return (context.getPackageName() + "/" + usage + "/v1")
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the software key JSON only when keys.bin exists, fits the 65536-byte limit passed to
     * readLimited and has sign, public and box. An unparsable or incomplete file is deleted so the
     * keystore path takes over, and the read buffer is zeroed either way.
     */
    public final JSONObject readKeys() throws IOException {
        File file = new File(context.getNoBackupFilesDir(), "keys.bin");
        if (!file.exists()) return null;
        byte[] data;
        try (InputStream in = new FileInputStream(file)) {
            data = TunnelHelper.readLimited(65536, in);
        }
        try {
            JSONObject keys = new JSONObject(
                    new String(data, StandardCharsets.UTF_8));
            if (keys.has("sign") && keys.has("public")
                    && keys.has("box")) return keys;
        } catch (JSONException ignored) {
            // An unreadable key file is deleted below.
        } finally {
            Arrays.fill(data, (byte) 0);
        }
        // After deletion the next ensureKeys finds no software keys and goes back to the keystore
        // path.
        file.delete();
        return null;
    }

    /**
     * Returns an empty object when access.bin does not exist. Decryption failures propagate, such
     * as AEADBadTagException from a wrong key, and activate relies on their types. A stored api
     * equal to the secondary endpoint is returned as the primary one.
     */
    public final JSONObject readAccess()
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, java.security.KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        byte[] associated = associatedData("access");
        JSONObject access = readEncrypted(accessFile, associated);
        String api = access.optString("api");
        if (!api.isEmpty()) {
            // The secondary endpoint is read back as the primary one.
            access.put("api", ActivationCode.secondaryUrl.equals(api)
                    ? ActivationCode.primaryUrl : api);
        }
        return access;
    }

    /**
     * Seals the given object into play.bin with its own associated data, under accountLock. Before
     * activation there may be no storage key yet, so it is created when access.bin is absent.
     */
    public final void savePlay(JSONObject play)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, java.security.KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (accountLock) {
            // Once access.bin exists the storage key was already needed to write it, so
            // ensureStorageKey is skipped.
            if (!accessFile.getBaseFile().exists()) ensureStorageKey();
            writeEncrypted(new AtomicFile(new File(context.getNoBackupFilesDir(),
                    "play.bin")), associatedData("play"), play);
        }
    }

    /**
     * Takes no lock itself; every caller in this class holds accountLock around its read, change
     * and save.
     */
    public final void saveAccess(JSONObject state)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, java.security.KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        byte[] associated = associatedData("access");
        writeEncrypted(accessFile, associated, state);
    }

    /**
     * Reads at most 2097152 bytes and decrypts them. Anything under 29 bytes (1 version byte +
     * 12-byte IV + 16-byte tag) or with another version byte is rejected with a bare IOException.
     * The decrypted buffer is zeroed after parsing.
     */
    public final JSONObject readEncrypted(AtomicFile file, byte[] associated)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, java.security.KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // A missing file reads as an empty object, which callers treat as not activated.
        if (!file.getBaseFile().exists()) return new JSONObject();
        byte[] data;
        try (InputStream in = file.openRead()) {
            data = TunnelHelper.readLimited(2097152, in);
        }
        // Layout: version byte, 12-byte IV, ciphertext with 16-byte tag.
        if (data.length < 29
                || data[0] != 1) throw new IOException();
        // Bytes 1 to 12 are the IV; everything from byte 13 is ciphertext followed by the tag.
        byte[] iv = Arrays.copyOfRange(data, 1, 13);
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE, iv);
        cipher.updateAAD(associated);
        // A wrong key, wrong associated data or altered bytes fail here with AEADBadTagException.
        byte[] clearText = cipher.doFinal(
                Arrays.copyOfRange(data, 13, data.length));
        try {
            return new JSONObject(new String(clearText, StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(clearText, (byte) 0);
        }
    }

    /**
     * Seals the JSON with the storage key and writes version byte 1, the IV and the ciphertext
     * through AtomicFile. Encryption finishes before the file is opened, so a crypto failure
     * leaves the existing file untouched. A write failure calls failWrite, which restores the
     * previous content.
     */
    public final void writeEncrypted(AtomicFile file, byte[] associated,
            JSONObject state)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, java.security.KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // A null IV lets the keystore or createCipher choose it; getIV below returns the one
        // actually used.
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, null);
        cipher.updateAAD(associated);
        byte[] clearText = state.toString().getBytes(StandardCharsets.UTF_8);
        byte[] sealed;
        try {
            sealed = cipher.doFinal(clearText);
        } finally {
            Arrays.fill(clearText, (byte) 0);
        }
        FileOutputStream out = file.startWrite();
        try {
            // Version byte 1, the only value readEncrypted accepts.
            out.write(1);
            out.write(cipher.getIV());
            out.write(sealed);
            file.finishWrite(out);
        } catch (Exception e) {
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * Returns a copy of the ticket's profile plus the ticket's client entry and the stored tunnel
     * private_key. A sealed profile is first decrypted: ECDH between the keystore agreement key
     * and the sender's P-256 key, then HKDF-SHA256 into a 32-byte AES-GCM key, with the sender key
     * as associated data. Example lengths: a 91-byte encoded P-256 key gives keyEnd 94 and
     * nonceEnd 106.
     */
    public static JSONObject unsealProfile(JSONObject access, JSONObject ticket)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, java.security.KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject profile = ticket.getJSONObject("profile");
        // Unsealed profiles skip decryption and only get the copy and the added fields below.
        if (profile.has("sealed")) {
            String sealed = profile.getString("sealed");
            byte[] info = ProfileKeys.profileTag;
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            PrivateKey agreementKey = (PrivateKey) store.getKey("geny.profile.agree", null);
            if (agreementKey == null) {
                throw new IOException("no agreement key");
            }
            byte[] envelope = Base64.decode(sealed, Base64.NO_WRAP);
            // The length check guarantees the two key-length bytes exist before they are read.
            if (envelope.length < 3 || (envelope[0] & 0xff) != 1) {
                throw new IOException("bad envelope");
            }
            // Layout: version, 2-byte key length, sender public key,
            // 12-byte nonce, ciphertext.
            int keyLength = (envelope[1] & 0xff) << 8 | envelope[2] & 0xff;
            // The key length is a big-endian 16-bit value, so keyEnd can reach 65538 and nonceEnd
            // is always keyEnd plus 12.
            int keyEnd = keyLength + 3;
            int nonceEnd = keyLength + 15;
            // An envelope ending right after the nonce passes this check with empty ciphertext,
            // which doFinal then rejects for lacking a tag.
            if (envelope.length < nonceEnd) {
                throw new IOException("bad envelope");
            }
            byte[] senderKey = Arrays.copyOfRange(envelope, 3, keyEnd);
            byte[] nonce = Arrays.copyOfRange(envelope, keyEnd, nonceEnd);
            byte[] cipherText = Arrays.copyOfRange(envelope, nonceEnd, envelope.length);
            PublicKey senderPublic = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(senderKey));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(agreementKey);
            agreement.doPhase(senderPublic, true);
            // The raw ECDH secret is the HKDF input keying material; it is never used directly as
            // a key.
            byte[] shared = agreement.generateSecret();
            // HKDF info is profileTag, a zero byte, then the sender's encoded key, so the derived
            // key depends on that sender key.
            ByteArrayOutputStream context = new ByteArrayOutputStream();
            context.write(ProfileKeys.profileTag);
            context.write(0);
            context.write(senderKey);
            byte[] contextBytes = context.toByteArray();
            // HKDF-SHA256 with a zero salt, one output block.
            Mac mac = Mac.getInstance("HmacSHA256");
            // Extract step: HMAC keyed with 32 zero bytes over the shared secret gives the
            // pseudorandom key.
            mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
            byte[] pseudoRandomKey = mac.doFinal(shared);
            // Expand step: one HMAC block over info followed by the counter byte 1, giving 32
            // bytes for AES-256.
            mac.init(new SecretKeySpec(pseudoRandomKey, "HmacSHA256"));
            mac.update(contextBytes);
            mac.update((byte) 1);
            byte[] aesKey = mac.doFinal();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new GCMParameterSpec(128, nonce));
            // The sender key is also the associated data, so swapping it in the envelope fails the
            // tag check.
            cipher.updateAAD(senderKey);
            byte[] clearText = cipher.doFinal(cipherText);
            profile = new JSONObject(new String(clearText, StandardCharsets.UTF_8));
        }
        // Copied through its text so the fields added below never modify the ticket stored inside
        // access.
        profile = new JSONObject(profile.toString());
        profile.put("client", ticket.getJSONObject("client"));
        profile.put("private_key", access.getString("private_key"));
        return profile;
    }

    /**
     * Returns a profile without any network call, or null. When required is true, only a ticket
     * with at least 120 seconds left counts. Otherwise a ticket with a token whose expiry is
     * within the last 30 days (2592000 s) is accepted, and a stale one is marked lapsed as
     * unreachable.
     */
    public final JSONObject cachedSession(boolean wifi, boolean required)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, java.security.KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (accountLock) {
            JSONObject access = readAccess();
            JSONObject ticket = access.optJSONObject(
                    wifi ? "wifi" : "mobile");
            // Ticket expiry is in seconds, so the clock is converted before comparing.
            long now = System.currentTimeMillis() / 1000;
            boolean fresh = ticket != null
                    && ticket.optLong("expires") >= now + 120L;
            // A missing ticket is neither fresh nor usable, so null is returned before
            // unsealProfile could read it.
            if (required) {
                if (!fresh) return null;
            } else {
                boolean usable = false;
                if (ticket != null) {
                    JSONObject profile = ticket.optJSONObject("profile");
                    usable = !(profile == null ? "" : profile.optString("token")).isEmpty()
                            && ticket.optLong("expires") > now - 2592000L;
                }
                if (!usable) return null;
            }
            JSONObject result = unsealProfile(access, ticket);
            // Only a ticket that is not fresh gets the lapsed mark; a fresh one is returned as-is.
            if (!fresh) result.put("lapsed", "unreachable");
            return result;
        }
    }

    /**
     * Returns the unsealed profile for the network, renewing the ticket first when it has under
     * 120 s left or needsRenewal says so. On an IOException an old ticket is still used if it has
     * a token and expired less than 30 days ago. Account-level and key errors are rethrown.
     * Example: expiry at now+100 and a rate_limited failure return the old profile with lapsed set
     * to rate_limited.
     */
    public final JSONObject getSession(boolean wifi)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, java.security.KeyStoreException, NoSuchAlgorithmException,
            SignatureException, UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject result;
        synchronized (accountLock) {
            JSONObject access = readAccess();
            String network = wifi ? "wifi" : "mobile";
            JSONObject ticket = access.optJSONObject(network);
            JSONObject subscription = activeSubscription(access.optJSONObject("subscription"));
            if (subscription != null) {
                // Refreshes the cache from stored state before any network call, so it is current
                // even if renewal fails.
                subscriptionCache = subscription.toString();
            }
            long now = System.currentTimeMillis() / 1000L;
            boolean fresh = ticket != null && ticket.optLong("expires") >= 120L + now;
            String lapsed = "";
            // A fresh ticket is still renewed when needsRenewal reports the subscription quota
            // requires it.
            if (!fresh || UpdateHelper.needsRenewal(UpdateHelper.quotaState(subscription, now))) {
                JSONObject profile = ticket == null ? null : ticket.optJSONObject("profile");
                try {
                    // Sends an empty renew token when no earlier ticket or token exists.
                    ticket = requestSession(access, wifi, profile == null ? "" : profile.optString("token"));
                    access.put(network, ticket);
                    mergeResponse(access, ticket);
                    saveAccess(access);
                } catch (IOException e) {
                    // An older ticket stays usable within its grace period.
                    boolean usable = false;
                    if (ticket != null) {
                        JSONObject oldProfile = ticket.optJSONObject("profile");
                        if (!(oldProfile == null ? "" : oldProfile.optString("token")).isEmpty()
                                && ticket.optLong("expires") > now - 2592000L) {
                            usable = true;
                        }
                    }
                    // Rethrown even with a usable ticket: errorFor gives BaseIOException for a 401
                    // other than device_limit and TunnelException for a 403, and handleKeyError
                    // gives the two wrapper types.
                    if (!usable || e instanceof BaseIOException || e instanceof TunnelException
                            || e instanceof IoWrapperException || e instanceof WrappedIoException) {
                        throw e;
                    }
                    if (!fresh) {
                        // MessageException carries a reason such as rate_limited or intercepted;
                        // other usable failures show as unreachable.
                        lapsed = e instanceof MessageException ? ((MessageException) e).detail : "unreachable";
                    }
                }
            }
            // Reached with either the new ticket or an old usable one; a missing ticket always
            // throws above.
            result = unsealProfile(access, ticket);
            if (!lapsed.isEmpty()) {
                result.put("lapsed", lapsed);
            }
        }
        return result;
    }

    /**
     * Forces a new ticket for the network, but only when one is already stored; failures propagate
     * and leave the stored state unchanged.
     */
    public final void renewSession(boolean wifi)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, java.security.KeyStoreException, NoSuchAlgorithmException,
            SignatureException, UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (accountLock) {
            JSONObject access = readAccess();
            String network = wifi ? "wifi" : "mobile";
            JSONObject ticket = access.optJSONObject(network);
            // getJSONObject and getString below throw JSONException when the stored ticket has no
            // profile or token.
            if (ticket != null) {
                JSONObject renewed = requestSession(access, wifi,
                        ticket.getJSONObject("profile").getString("token"));
                access.put(network, renewed);
                mergeResponse(access, renewed);
                saveAccess(access);
            }
        }
    }

    /**
     * Returns the keys.refused record, or an empty object when it is missing, unreadable or over
     * 4096 bytes, which reads as no streak and no refusal.
     */
    public final JSONObject readRefused() {
        try (InputStream in = new FileInputStream(
                new File(context.getNoBackupFilesDir(), "keys.refused"))) {
            return new JSONObject(new String(TunnelHelper.readLimited(4096, in),
                    StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Overwrites keys.refused in place; a failed write is dropped, so refusal tracking simply
     * resumes from whatever the file holds next time.
     */
    public final void writeRefused(JSONObject state) {
        try (FileOutputStream out = new FileOutputStream(
                new File(context.getNoBackupFilesDir(), "keys.refused"))) {
            out.write(state.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // Best effort.
        }
    }

    /**
     * Turns a key failure into the IOException to throw. When the refusal is already active, a
     * refused stamp is added, keeping it active for 24 hours, and an IoWrapperException is
     * returned; otherwise a WrappedIoException. Either way the failure extends the streak.
     */
    public final IOException handleKeyError(GeneralSecurityException failure) {
        synchronized (refusalLock) {
            JSONObject state = readRefused();
            boolean explicit = isRefusalActive(failure, state);
            if (explicit) {
                try {
                    // Stamped before markRefused so that single write saves both the refused time
                    // and the streak update.
                    state.put("refused", System.currentTimeMillis());
                } catch (JSONException ignored) {
                }
            }
            markRefused(state);

            // getSession rethrows both types, and signRelayRequest checks for IoWrapperException
            // to set signingKeyInvalid.
            return explicit ? new IoWrapperException(failure)
                    : new WrappedIoException(failure);
        }
    }

    /**
     * Signs a relay request after strict checks: exactly the keys target, token, stamp and nonce,
     * each in a fixed format, and a stamp within 90 seconds of the device clock. The result is the
     * Base64 ECDSA signature as ASCII bytes; any failed check throws a bare IOException.
     */
    public final byte[] signRelayRequest(JSONObject request)
            throws IOException, InvalidKeyException, java.security.KeyStoreException,
            NoSuchAlgorithmException, SignatureException,
            UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, JSONException {
        Signature sign = Signature.getInstance("SHA256withECDSA");
        try {
            // The key is loaded before the request is checked, so key errors are classified and
            // recorded even when the request would be rejected.
            sign.initSign(getSigningKey());
        } catch (InvalidKeyException | UnrecoverableKeyException error) {
            if (handleKeyError(error) instanceof IoWrapperException) {
                signingKeyInvalid = true;
            }
            throw error;
        }
        // A length of four together with the four getString calls below means no extra or missing
        // keys.
        if (request.length() != 4) throw new IOException();
        String target = request.getString("target");
        String token = request.getString("token");
        String stamp = request.getString("stamp");
        String nonce = request.getString("nonce");
        // target must be a fixed path with a lane and optional relay and seq parameters, in that
        // order; token is 32 to 128 URL-safe characters, stamp 10 digits, nonce 32 lowercase hex
        // characters.
        if (!target.matches("/geny-wireguard\\?lane=(small|medium|large|stream)"
                + "(&relay=[a-z][a-z0-9_-]{0,39})?(&seq=[a-f0-9]{16})?")
                || !token.matches("[A-Za-z0-9_-]{32,128}")
                || !stamp.matches("[0-9]{10}") || !nonce.matches("[a-f0-9]{32}")) {
            throw new IOException();
        }
        // stamp is seconds since the epoch; a difference over 90 in either direction is rejected.
        if (Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(stamp))
                > 90) throw new IOException();

        // Canonical text: a fixed version line, GET, the target, the token's SHA-256 hex, the
        // stamp and the nonce, joined by newlines with none at the end. Only the token's hash is
        // signed, not the token.
        StringBuilder canonical = new StringBuilder();
        canonical.append("Geny/relay/v1\nGET\n")
                .append(target).append('\n');
        StringBuilder tokenHash = new StringBuilder();
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
        for (byte item : MessageDigest.getInstance("SHA-256")
                .digest(token.getBytes(StandardCharsets.US_ASCII))) {
            tokenHash.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        canonical.append(tokenHash).append('\n')
                .append(stamp).append('\n').append(nonce);
        sign.update(canonical.toString().getBytes(StandardCharsets.US_ASCII));
        // Base64.encode returns the encoded ASCII bytes rather than a String.
        byte[] signature = Base64.encode(sign.sign(), Base64.NO_WRAP);
        // A successful signature shows the key works again, so the invalid flag and any refusal
        // are cleared.
        signingKeyInvalid = false;
        clearRefused();
        return signature;
    }

    /**
     * Returns identifiers for the server: a virtual flag from the emulator check, cached in
     * DeviceIdentity.emulatorCache after the first run, plus the WidevineInfo id and level.
     * Failures yield false or empty info, and the outer catch returns whatever was filled in so
     * far.
     */
    public static JSONObject buildDeviceIds(long maximumWaitMs) {
        JSONObject ids = new JSONObject();
        try {
            // A cached result skips detection; a failure during detection is cached as false so it
            // is not retried.
            Boolean cachedVirtual = DeviceIdentity.emulatorCache;
            boolean virtual;
            if (cachedVirtual != null) {
                virtual = cachedVirtual;
            } else {
                Boolean detected;
                try {
                    String hardware = Build.HARDWARE;
                    String fingerprint = Build.FINGERPRINT;
                    String product = Build.PRODUCT;
                    String model = Build.MODEL;
                    detected = DeviceIdentity.isEmulator(new ViewOrFilePredicate(0));
                } catch (Exception | LinkageError e) {
                    detected = Boolean.FALSE;
                }
                DeviceIdentity.emulatorCache = detected;
                virtual = detected;
            }
            ids.put("virtual", virtual);
            WidevineInfo widevine = DeviceIdentity.cachedInfo;
            if (widevine == null) {
                // On the main thread the WidevineInfo task is never waited on; empty info is used
                // instead.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    widevine = DeviceIdentity.emptyInfo;
                } else {
                    try {
                        widevine = (WidevineInfo) DeviceIdentity.getWidevineTask().get(
                                maximumWaitMs, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ignored) {
                        // The interrupt flag is restored so the caller still sees the
                        // interruption.
                        Thread.currentThread().interrupt();
                        widevine = DeviceIdentity.emptyInfo;
                    } catch (Exception ignored) {
                        widevine = DeviceIdentity.emptyInfo;
                    }
                }
            }
            // An empty id is left out, while the level is always sent.
            if (!widevine.id.isEmpty()) ids.put("widevine", widevine.id);
            ids.put("widevine_level", widevine.level);
        } catch (Exception ignored) {
            // The identifiers never block Play or activation.
        }
        return ids;
    }

    /**
     * Folds a server reply into access. Notifications and app entries go through
     * applyNotifications first, which removes them. An active subscription is stored, cached,
     * counted in subscriptionVersion and shown as a quota notification. A community array replaces
     * the stored one. The caller must still save access.
     */
    public final void mergeResponse(JSONObject access, JSONObject response)
            throws JSONException {
        // Safe to repeat: applyNotifications removes the keys it handles, so a reply already
        // passed through it has nothing left to apply.
        applyNotifications(response);
        JSONObject subscription = activeSubscription(
                response.optJSONObject("subscription"));
        if (subscription != null) {
            access.put("subscription", subscription);
            subscriptionCache = subscription.toString();
            // Lets syncDevice see that another merge happened while its own requests were running.
            subscriptionVersion++;
            ErrorMessages.showQuotaNotification(context, subscription);
        }
        JSONArray community = response.optJSONArray("community");
        // Stored only when present, so a reply without community keeps the previous array.
        if (community != null) {
            access.put("community", community);
            communityJson = community.toString();
        }
    }

    /**
     * Reports device details to the server and merges its reply. State is snapshotted under
     * accountLock, both requests run outside the lock, and the merge happens under the lock only
     * if no other merge happened and the device_id is the same. Returns quietly when the device is
     * not activated.
     */
    public final void syncDevice() throws PackageManager.NameNotFoundException,
            IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, java.security.KeyStoreException, NoSuchAlgorithmException,
            SignatureException, UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject snapshot;
        long version;
        // The snapshot and the version number are taken together, so the later comparison shows
        // whether any merge happened in between.
        synchronized (accountLock) {
            snapshot = readAccess();
            version = subscriptionVersion;
            JSONObject subscription = activeSubscription(
                    snapshot.optJSONObject("subscription"));
            // Caches are seeded from disk only while empty, so newer values already set from
            // network replies are not overwritten.
            if (subscriptionCache.isEmpty() && subscription != null) {
                subscriptionCache = subscription.toString();
            }
            if (communityJson.equals("[]") && snapshot.has("community")) {
                communityJson = snapshot.getJSONArray("community").toString();
            }
        }

        // Unactivated devices have no device_id and nothing to report; api is read right after, as
        // enrollment stores both together.
        if (!snapshot.has("device_id")) return;
        String deviceId = snapshot.getString("device_id");
        String api = snapshot.getString("api");
        String deviceHash = "";
        try {
            deviceHash = getDeviceHash();
        } catch (Exception ignored) {
        }
        // Bounded by PROBE_DEADLINE_MS so a slow identifier lookup cannot hold up the sync.
        JSONObject ids = buildDeviceIds(PROBE_DEADLINE_MS);
        JSONObject challenge = postJson(api, "account/challenge",
                new JSONObject().put("device_id", deviceId));
        // Announcement taps are read before the request and cleared only after it succeeds, so a
        // failed sync sends them again.
        JSONArray clickTaps =
                UpdateHelper.getAnnouncementTaps(context);
        JSONObject request = new JSONObject()
                .put("device_id", deviceId)
                .put("challenge", challenge.getString("challenge"));
        String message = challenge.getString("message");
        Signature sign = Signature.getInstance("SHA256withECDSA");
        sign.initSign(getSigningKey());
        sign.update(message.getBytes(StandardCharsets.UTF_8));
        request.put("signature", Base64.encodeToString(sign.sign(), Base64.NO_WRAP))
                .put("info", getDeviceInfo())
                .put("device_hash", deviceHash)
                .put("device_ids", ids)
                .put("notifications", true)
                .put("clicks", clickTaps);
        String pendingNumber = snapshot.optString("whatsapp_pending");
        if (!pendingNumber.isEmpty()) {
            // The stored pending number has no plus; it is sent in international form with one.
            request.put("whatsapp", "+" + pendingNumber);
        }

        JSONObject response = postJson(api, "account", request);
        // Clears exactly the taps that were sent, leaving any recorded during the request.
        UpdateHelper.clearAnnouncementTaps(context, clickTaps);
        // Applied even if the merge below is skipped, so announcements in the reply are never
        // lost.
        applyNotifications(response);
        synchronized (accountLock) {
            JSONObject access = readAccess();
            // Skip the merge if the account changed meanwhile.
            if (version != subscriptionVersion
                    || !deviceId.equals(access.optString("device_id"))) return;
            mergeResponse(access, response);
            // Passes the number that was sent, so a different number set during the request stays
            // pending.
            applyWhatsapp(access, response, pendingNumber);
            saveAccess(access);
        }
    }

    /**
     * Applies the whatsapp fields of a reply, doing nothing when the key is absent. The pending
     * number is cleared only if it is still the one sent. A non-empty number is stored, while JSON
     * null or empty removes it. The static fields mirror the result; with no number and none
     * pending, whatsappRequired becomes true.
     */
    public static void applyWhatsapp(JSONObject access, JSONObject response,
            String sentPending) throws JSONException {
        // A reply without the key leaves stored state and the static fields as they are.
        if (!response.has("whatsapp")) return;
        // A pending number changed since the request was sent is kept for the next sync.
        if (!sentPending.isEmpty()
                && sentPending.equals(access.optString("whatsapp_pending"))) {
            access.remove("whatsapp_pending");
        }
        // JSON null and an empty string both mean no confirmed number.
        String number = response.isNull("whatsapp") ? ""
                : response.optString("whatsapp");
        if (!number.isEmpty() && !number.equals(access.optString("whatsapp"))) {
            access.put("whatsapp", number);
        }
        // Clearing the stored number mirrors a server reply that holds none.
        if (number.isEmpty() && access.has("whatsapp")) access.remove("whatsapp");
        whatsappNumber = number;
        // A still-pending number means the user already supplied one, so no prompt is needed.
        whatsappRequired = number.isEmpty()
                && access.optString("whatsapp_pending").isEmpty();
        whatsappError = response.isNull("whatsapp_error") ? ""
                : response.optString("whatsapp_error");
    }

    /**
     * Returns digits only, with no plus, or null when the input is unusable. International numbers
     * (+ or 00) only need 8 to 15 digits and no leading zero. Example: "+44 20 7946 0958" gives
     * "442079460958", and "6 12 34 56 78" gives "237612345678". Null input is treated as empty and
     * returns null.
     */
    public static String normalizePhone(String raw) {
        if (raw == null) raw = "";
        // The raw length is capped before any regex work.
        if (raw.length() > 64) return null;
        // Strips Unicode no-break and wide spaces, dashes, the minus sign, zero-width,
        // direction-mark and byte-order-mark characters that copied numbers often contain.
        String value = raw.replaceAll("[\\u00a0\\u1680\\u2000-\\u200f"
                + "\\u2010-\\u2015\\u2028-\\u202f\\u205f-\\u206f\\u2212"
                + "\\u3000\\ufeff]", "");
        // Limit the length again once invisible separators are removed.
        if (value.length() > 32) return null;
        for (int i = 0; i < value.length(); i++) {
            // Any non-ASCII character left, such as non-Latin digits, rejects the input.
            if (value.charAt(i) > 0x7f) return null;
        }
        // Also drops ASCII whitespace, parentheses, dots and hyphens.
        value = value.replaceAll("[\\s().-]", "");
        // The prefix is noted before stripping, because the domestic rules below apply only
        // without it.
        boolean international = value.startsWith("+") || value.startsWith("00");
        if (value.startsWith("+")) {
            value = value.substring(1);
        } else if (value.startsWith("00")) {
            value = value.substring(2);
        }
        // After stripping, only digits may remain, so a second + or a letter rejects the input.
        if (!value.matches("[0-9]+")) return null;
        if (!international) {
            // Without '+' or '00' the number must be Cameroonian: a bare
            // 9-digit number gets the 237 prefix.
            if (value.length() == 9) value = "237" + value;
            else if (!value.startsWith("237") || value.length() != 12) return null;
        }
        // Any 237 number, domestic or international, must be 2376 followed by 8 digits, 12 digits
        // in all.
        if (value.startsWith("237") && !value.matches("2376[0-9]{8}")) return null;
        // 15 digits is the E.164 maximum; a leading zero would mean a trunk prefix rather than a
        // country code.
        return value.length() >= 8
                && value.length() <= 15
                && value.charAt(0) != '0' ? value : null;
    }

    /**
     * Stores a validated number as pending under accountLock and then tries to sync it. An invalid
     * number throws StreamFailureException, the type errorFor uses for a whatsapp_invalid reply. A
     * device without device_id throws BaseIOException. Sync failures are ignored because the
     * pending value survives for the next sync.
     */
    public final void setWhatsapp(String whatsapp) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            java.security.KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        String phone = normalizePhone(whatsapp);
        // Validated before taking the lock or reading state.
        if (phone == null) throw new StreamFailureException();
        synchronized (accountLock) {
            JSONObject access = readAccess();
            if (access.optString("device_id").isEmpty()) {
                throw new BaseIOException();
            }
            // Saved before any network call, so the number survives a failed sync or a restart.
            access.put("whatsapp_pending", phone);
            saveAccess(access);
        }
        // Cleared right away so any prompt goes away; applyWhatsapp overwrites both if the sync
        // gets a reply.
        whatsappRequired = false;
        whatsappError = "";
        try {
            syncDevice();
        } catch (Exception ignored) {
            // The number is durably pending; retry uses the same value.
        }
    }

    /**
     * Enrolls the device with an activation code. It validates the optional number, makes sure
     * keys exist, and resets local state tied to a different signing key or unreadable. It reuses
     * or generates the tunnel key pair, sends a signed enroll request with device details,
     * attestation and an agreement key, then stores the new device_id with fresh ticket slots.
     * Everything from parsing the code to saving runs under accountLock.
     */
    public final void activate(String raw, String whatsapp) throws PackageManager.NameNotFoundException,
            IOException, InterruptedException, InvalidAlgorithmParameterException,
            InvalidKeyException, java.security.KeyStoreException, NoSuchAlgorithmException,
            SignatureException, UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        JSONObject access = null;
        String phone;
        if (whatsapp != null && !whatsapp.trim().isEmpty()) {
            phone = normalizePhone(whatsapp);
        } else {
            phone = null;
        }
        // Blank input means no number; non-blank input that fails validation throws before any
        // work is done.
        if (phone == null && whatsapp != null && !whatsapp.trim().isEmpty()) {
            throw new StreamFailureException();
        }
        // Starts the WidevineInfo lookup early so it may be ready by the time buildDeviceIds waits
        // for it below.
        if (DeviceIdentity.cachedInfo == null) {
            DeviceIdentity.getWidevineTask();
        }
        synchronized (accountLock) {
            ActivationCode activation = ActivationCode.parse(raw);
            boolean unregistered;
            try {
                access = readAccess();
                unregistered = access.optString("device_id").isEmpty();
            } catch (Exception e) {
                // A bad tag, a bare IOException such as a wrong version byte, or an invalidated
                // key means stored state is unusable, so the device counts as unregistered and
                // ensureKeys may create new keys; other failures leave it registered.
                unregistered = e instanceof AEADBadTagException
                        || e.getClass() == IOException.class || isKeyInvalidated(e);
            }
            // True when ensureKeys created a new identity, which decides whether a missing
            // signing_key below still counts as matching.
            boolean keysReplaced = ensureKeys(!unregistered);
            // Non-null only when the first read succeeded; otherwise it is read again now that
            // keys may have been replaced.
            if (access == null) {
                try {
                    access = readAccess();
                } catch (Exception e) {
                    // Unreadable local state starts over; other failures propagate.
                    if (!(e instanceof AEADBadTagException) && e.getClass() != IOException.class
                            && !isKeyInvalidated(e)) {
                        throw e;
                    }
                    access = new JSONObject();
                }
            }
            // The current public key, compared with the one the stored state was created under.
            String signingKey = Base64.encodeToString(getIdentityPublicKey(), Base64.NO_WRAP);
            // A stored signing_key must equal the current one. With no stored value the default
            // decides: empty after a key replacement, which forces a reset, otherwise the current
            // key, which keeps the state.
            if (!access.optString("signing_key", keysReplaced ? "" : signingKey).equals(signingKey)) {
                access = new JSONObject();
            }
            // State already bound to an API base cannot be enrolled with a code for another base;
            // this throws a bare IOException.
            if (!access.optString("api").isEmpty() && !access.getString("api").equals(activation.prefix)) {
                throw new IOException();
            }
            // Tunnel keys are generated once and kept across enrollment retries.
            if (!access.has("private_key")) {
                // The bundled WireGuard binary generates the tunnel key pair.
                File tool = new File(context.getApplicationInfo().nativeLibraryDir, "libgenywireguard.so");
                // Standard error is discarded; standard output, read up to 1024 bytes, must be
                // JSON holding private_key and public_key.
                Process process = new ProcessBuilder(tool.getAbsolutePath(), "-keygen")
                        .redirectError(new File("/dev/null")).start();
                // A tool that runs longer than 10 seconds is killed and activation fails.
                if (!process.waitFor(10L, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    throw new IOException();
                }
                byte[] output;
                try (InputStream in = process.getInputStream()) {
                    output = TunnelHelper.readLimited(1024, in);
                }
                // A non-zero exit fails activation even if some output was produced.
                if (process.exitValue() != 0) {
                    throw new IOException();
                }
                JSONObject generated = new JSONObject(new String(output, StandardCharsets.UTF_8));
                Arrays.fill(output, (byte) 0);
                access.put("private_key", generated.getString("private_key"));
                access.put("public_key", generated.getString("public_key"));
                // Saved before enrolling, so a failed enroll retries with the same tunnel key.
                access.put("signing_key", signingKey);
                saveAccess(access);
            }
            JSONObject request = new JSONObject()
                    .put("code", activation.code)
                    .put("signing_key", signingKey)
                    .put("wg_key", access.getString("public_key"))
                    .put("label", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("info", getDeviceInfo())
                    .put("device_hash", getDeviceHash())
                    .put("device_ids", buildDeviceIds(10000L));
            // The signed text ties the activation code to the tunnel public key being registered.
            String message = "Geny/activate/v1\n" + activation.code + "\n" + access.getString("public_key");
            Signature sign = Signature.getInstance("SHA256withECDSA");
            sign.initSign(getSigningKey());
            sign.update(message.getBytes(StandardCharsets.UTF_8));
            request.put("signature", Base64.encodeToString(sign.sign(), Base64.NO_WRAP));
            // The attestation challenge is the SHA-256 of the signing public key bytes; no
            // attestation is sent when the result is null.
            ArrayList<?> attestation = ErrorMessages.generateAttestation(MessageDigest.getInstance("SHA-256")
                    .digest(Base64.decode(signingKey, Base64.NO_WRAP)));
            if (attestation != null) {
                request.put("attestation", new JSONArray(attestation));
            }
            // enc_key is sent only when createAgreementKey returns a value.
            String encKey = ProfileKeys.createAgreementKey();
            if (encKey != null) {
                request.put("enc_key", encKey);
            }
            if (phone != null) {
                request.put("whatsapp", "+" + phone);
            }
            // Any failure here propagates and leaves state as saved above, tunnel keys included.
            JSONObject response = postJson(activation.prefix, "enroll", request);
            access.put("signing_key", signingKey);
            access.put("api", activation.prefix);
            access.put("device_id", response.getString("device_id"));
            // Tickets and the pending number from before are dropped, so the next getSession
            // requests tickets for the new device_id.
            access.remove("mobile");
            access.remove("wifi");
            access.remove("whatsapp_pending");
            // A number given at activation is stored as confirmed and updates the static fields
            // directly.
            if (phone != null) {
                access.put("whatsapp", phone);
                whatsappNumber = phone;
                whatsappRequired = false;
                whatsappError = "";
            }
            // Merged and saved under the same lock, so readers never see a device_id without its
            // subscription.
            mergeResponse(access, response);
            saveAccess(access);
        }
    }

    /**
     * Requests a new ticket: fetches a challenge, signs its message with the identity key and
     * posts a session request. The request carries network, renew token, fixed protocol versions,
     * announcement taps, the agreement public key when one exists and the carrier id when known.
     * Returns the raw reply; the caller merges and saves it.
     */
    public final JSONObject requestSession(JSONObject access, boolean wifi, String renewToken)
            throws IOException, java.security.KeyStoreException, NoSuchAlgorithmException,
            SignatureException, CertificateException, InvalidKeySpecException, JSONException {
        String deviceId = access.getString("device_id");
        String api = access.getString("api");
        JSONObject challenge = postJson(api, "challenge",
                new JSONObject().put("device_id", deviceId));
        byte[] signature;
        try {
            Signature sign = Signature.getInstance("SHA256withECDSA");
            sign.initSign(getSigningKey());
            sign.update(challenge.getString("message").getBytes(StandardCharsets.UTF_8));
            signature = sign.sign();
        } catch (InvalidKeyException | UnrecoverableKeyException e) {
            // Key errors become the IOException that handleKeyError returns, after the refusal
            // record is updated.
            throw handleKeyError(e);
        }
        // A successful signature ends any failure streak.
        clearRefused();
        Context context = this.context;
        JSONArray clickTaps = UpdateHelper.getAnnouncementTaps(context);
        // The agreement key is only created on API 31 and later; older releases send no enc_key
        // unless a key already exists.
        if (Build.VERSION.SDK_INT >= 31) {
            byte[] info = ProfileKeys.profileTag;
            boolean hasAgreementKey = false;
            try {
                KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                store.load(null);
                hasAgreementKey = store.getKey("geny.profile.agree", null) instanceof PrivateKey;
            } catch (Exception ignored) {
            }
            if (!hasAgreementKey) {
                ProfileKeys.createAgreementKey();
            }
        }
        byte[] info = ProfileKeys.profileTag;
        String encKey;
        try {
            // enc_key comes from the agreement key's certificate; any failure leaves it out rather
            // than failing the request.
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            Certificate certificate = store.getCertificate("geny.profile.agree");
            if (certificate != null) {
                encKey = Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.NO_WRAP);
            } else {
                encKey = null;
            }
        } catch (Exception e) {
            encKey = null;
        }
        // The four version fields are constants and renew_token is empty when there was no earlier
        // ticket.
        JSONObject request = new JSONObject()
                .put("device_id", deviceId)
                .put("challenge", challenge.getString("challenge"))
                .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
                .put("network", wifi ? "wifi" : "mobile")
                .put("renew_token", renewToken)
                .put("routing_version", 1)
                .put("stream_version", 1)
                .put("transport_version", 2)
                .put("carrier_version", 2);
        // 1 when the agreement private key is present, the key unsealProfile needs for sealed
        // profiles; 0 otherwise or on any keystore failure.
        int profileVersion = 0;
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            profileVersion = store.getKey("geny.profile.agree", null) instanceof PrivateKey ? 1 : 0;
        } catch (Exception ignored) {
        }
        request.put("profile_version", profileVersion)
                .put("notifications", true)
                .put("clicks", clickTaps);
        if (encKey != null) {
            request.put("enc_key", encKey);
        }
        // Left out when no valid operator code is available.
        String carrier = getCarrierId(context);
        if (!carrier.isEmpty()) {
            request.put("carrier_id", carrier);
        }
        JSONObject response = postJson(api, "session", request);
        // Taps are cleared only after the session request succeeded.
        UpdateHelper.clearAnnouncementTaps(context, clickTaps);
        return response;
    }

    /**
     * Unsigned Play request to the stored API base carrying device hash, identifiers, device info
     * and the start flag; a failing hash is sent as an empty string.
     */
    public final JSONObject fetchPlay(boolean start)
            throws PackageManager.NameNotFoundException, IOException,
            JSONException {
        if (DeviceIdentity.cachedInfo == null) {
            DeviceIdentity.getWidevineTask();
        }
        String deviceHash = "";
        try {
            deviceHash = getDeviceHash();
        } catch (Exception ignored) {
        }
        return postJson(getApiBase(context), "play", new JSONObject()
                .put("device_hash", deviceHash)
                .put("device_ids", buildDeviceIds(PROBE_DEADLINE_MS))
                .put("info", getDeviceInfo())
                .put("start", start));
    }

    /**
     * Same as fetchPlay but sends the series value instead of start.
     */
    public final JSONObject fetchPlayView(String series)
            throws PackageManager.NameNotFoundException, IOException,
            JSONException {
        if (DeviceIdentity.cachedInfo == null) {
            DeviceIdentity.getWidevineTask();
        }
        String deviceHash = "";
        try {
            deviceHash = getDeviceHash();
        } catch (Exception ignored) {
        }
        return postJson(getApiBase(context), "play/view", new JSONObject()
                .put("device_hash", deviceHash)
                .put("device_ids", buildDeviceIds(PROBE_DEADLINE_MS))
                .put("info", getDeviceInfo())
                .put("series", series));
    }

    /**
     * POSTs JSON and returns the parsed 200 reply. Connection and I/O failures become
     * MessageException through toNetworkError, and any other status is mapped by errorFor. Each
     * call uses 10-second connect and read timeouts and a 1 MiB reply limit, and disconnects when
     * done.
     */
    public static JSONObject postJson(String apiBase, String path,
            JSONObject body) throws IOException, JSONException {
        // Base and path are joined directly, so apiBase must end with its own slash.
        URL url = new URL(apiBase + path);
        // Only https URLs without user info are accepted, which also keeps the cast to
        // HttpsURLConnection valid.
        if (!"https".equals(url.getProtocol())
                || url.getUserInfo() != null) {
            throw new IOException();
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Redirects are not followed, so a 3xx status reaches errorFor and becomes unreachable.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try {
            int status;
            byte[] responseBody = null;
            try {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                status = connection.getResponseCode();
                // The body is only read for status 200, up to 1048576 bytes.
                if (status == 200) {
                    try (InputStream in = connection.getInputStream()) {
                        responseBody = TunnelHelper.readLimited(
                                1048576, in);
                    }
                }
            } catch (IOException e) {
                // Only I/O failures are mapped here; errorFor exceptions are thrown outside this
                // try and keep their own types.
                throw toNetworkError(e);
            }
            // responseBody is non-null past this line, because only a 200 status reaches it.
            if (status != 200) throw errorFor(status, connection.getErrorStream());
            // A reply that is not a JSON object throws JSONException.
            return new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Classifies a network failure by walking at most 16 causes. Certificate errors, path
     * validation errors and unverified peers, plus handshake failures whose message mentions a
     * certificate, give intercepted; anything else gives unreachable.
     */
    public static MessageException toNetworkError(IOException network) {
        Throwable cause = network;
        for (int depth = 0; cause != null && depth < 16;
                depth++, cause = cause.getCause()) {
            // && binds tighter than ||, so the message test applies only to SSLHandshakeException;
            // the other three types match on type alone.
            if (cause instanceof CertificateException
                    || cause instanceof CertPathValidatorException
                    || cause instanceof SSLPeerUnverifiedException
                    || cause instanceof SSLHandshakeException
                    && String.valueOf(cause.getMessage())
                            .toLowerCase(Locale.ROOT).contains("certif")) {
                return new MessageException("intercepted");
            }
        }
        return new MessageException("unreachable");
    }

    /**
     * Maps a non-200 status to an exception. 401 becomes PositionException with the limit for
     * reason device_limit, else BaseIOException. 403 becomes TunnelException with the reason,
     * default trial_used, and 400 with whatsapp_invalid becomes StreamFailureException. Everything
     * else becomes a MessageException: 429 rate_limited, 500 and up server_busy, other 4xx
     * rejected, and below 400 unreachable.
     */
    public static IOException errorFor(int status, InputStream in) {
        if (status == 401) {
            JSONObject body = readJsonBody(in);
            return "device_limit".equals(body.optString("reason"))
                    ? new PositionException(body.optInt("limit"))
                    : new BaseIOException();
        }
        if (status == 403) {
            String reason = readJsonBody(in).optString("reason");
            return new TunnelException(reason.isEmpty() ? "trial_used" : reason);
        }
        if (status == 400
                && "whatsapp_invalid".equals(
                        readJsonBody(in).optString("reason"))) {
            return new StreamFailureException();
        }
        // Example: 502 gives server_busy, 404 rejected and 302 unreachable.
        return new MessageException(status == 429 ? "rate_limited"
                : status >= 500 ? "server_busy"
                : status >= 400 ? "rejected" : "unreachable");
    }

    /**
     * Reads at most 65536 bytes and always closes the stream; a null stream, an oversized body or
     * invalid JSON gives an empty object, so callers fall back to their defaults.
     */
    public static JSONObject readJsonBody(InputStream in) {
        try (InputStream stream = in) {
            return stream == null ? new JSONObject()
                    : new JSONObject(new String(TunnelHelper.readLimited(
                            65536, stream), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }
}
