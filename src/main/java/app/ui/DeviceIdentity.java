/*
 * Detects emulators and turns a raw DRM device id into a hashed hex identifier. isEmulator checks
 * Build fields first, then asks the given predicate about each known emulator path.
 * getWidevineTask runs DrmIdCallable on a daemon thread, and callers share the same task until it
 * completes. widevineId returns "" for unusable ids and otherwise a SHA-256 hex string.
 */
package app.ui;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/** Détection d'émulateur et identifiant Widevine haché. */
public abstract class DeviceIdentity {

  public static final UUID widevineUuid =
      new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
  public static volatile Boolean emulatorCache;
  // Identifiant factice 00..0f, rejeté comme identifiant d'appareil.
  public static final byte[] indexBytes = {
    0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f
  };
  public static final WidevineInfo emptyInfo = new WidevineInfo("", "");
  public static final String[] emulatorPaths = {
    "/dev/socket/genyd",
    "/dev/socket/qemud",
    "/system/bin/nox-prop",
    "/system/bin/ldinit",
    "/system/lib/libldutils.so",
    "/data/.bluestacks.prop",
    "/boot/bstsetup.env"
  };
  public static volatile WidevineInfo cachedInfo;
  public static java.util.concurrent.FutureTask widevineTask;

  /**
   * The hardware name is lowercased and matched exactly against the list. Fingerprint and model
   * are compared case-sensitively. The file paths are tested only when no Build check matched.
   */
  public static boolean isEmulator(ViewOrFilePredicate sensor) {
    String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase(Locale.ROOT);
    String product = Build.PRODUCT == null ? "" : Build.PRODUCT.toLowerCase(Locale.ROOT);
    String model = Build.MODEL == null ? "" : Build.MODEL;

    String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
    if (Arrays.asList("goldfish", "ranchu", "vbox86", "ttvm_x86", "nox", "cutf_cvm")
            .contains(hardware)
        || hardware.startsWith("vbox")
        || fingerprint.startsWith("generic")
        || fingerprint.contains("/sdk_gphone")
        || fingerprint.contains("vbox86p")
        || product.contains("sdk_gphone")
        || product.contains("vbox86p")
        || product.contains("emulator")
        || product.contains("simulator")
        || model.contains("Android SDK built for")) return true;
    for (String path : emulatorPaths) if (sensor.test(path)) return true;
    return false;
  }

  public static String toHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // The mask is needed because the shift sign-extends negative bytes. Example: 0xAF gives 'a'
      // then 'f', so the output is lowercase hex, two characters per byte.
      hex.append(Character.forDigit((b >> 4) & 0xF, 16));
      hex.append(Character.forDigit(b & 0xF, 16));
    }
    return hex.toString();
  }

  public static String sha256Hex(String value) {
    try {
      return toHex(
          MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform provides SHA-256, so the checked exception is only wrapped.
      throw new IllegalStateException(e);
    }
  }

  public static synchronized java.util.concurrent.FutureTask getWidevineTask() {
    // The method is synchronized, so concurrent callers never start two threads. A finished task,
    // whether it succeeded or failed, is replaced, so the next call tries again.
    if (widevineTask == null || widevineTask.isDone()) {
      widevineTask = new java.util.concurrent.FutureTask<>(new DrmIdCallable());
      Thread thread = new Thread(widevineTask, "Geny-widevine");
      // A daemon thread does not keep the process alive.
      thread.setDaemon(true);
      thread.start();
    }
    return widevineTask;
  }

  public static String widevineId(byte[] value) {
    // Ids shorter than 16 bytes, and the placeholder 00..0f, give "".
    if (value == null || value.length < 16 || Arrays.equals(value, indexBytes)) return "";
    boolean constant = true;
    // Example: sixteen bytes that all equal 0x07 leave constant true, so the result is "".
    for (byte b : value) if (b != value[0]) constant = false;
    // The fixed prefix keeps these hashes apart from hashes of the same hex produced for other
    // purposes.
    return constant ? "" : sha256Hex("geny-trial-v2:widevine:" + toHex(value));
  }
}
