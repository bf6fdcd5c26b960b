package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.calnorix.geny.MainActivity;

import org.json.JSONObject;

/** État de l'essai et de l'abonnement, avec une heure estimée qui ne recule pas. */
public abstract class TrialManager {

  public static final ExecutorService executor =
      Executors.newSingleThreadExecutor(new NamedThreadFactory("Geny-play", Thread.NORM_PRIORITY));
  public static final Object lock = new Object();
  public static SessionState cachedRecord;
  public static boolean loaded;
  /**
   * Set before the stored read, so other calls skip that read for as long as the flag stays set.
   */
  public static volatile boolean checking;
  /**
   * Starts far in the past so the first unforced refresh always passes the 60 s throttle; halving
   * keeps the subtraction from overflowing.
   */
  public static long lastRefresh = Long.MIN_VALUE / 2;

  /** Statut actuel : 1 aucun essai, 2 essai en cours, 3 abonnement actif, 4 essai expiré. */
  public static int checkStatus(MainActivity activity) {
    SessionState record = loadState(activity);
    long now = currentTime(activity);

    JSONObject subscription = DeviceAuth.getSubscription();
    if (subscription == null && !checking) {
      checking = true;
      if (DeviceAuth.isActivated(activity)) {
        subscription = DeviceAuth.getSubscription();
        if (subscription == null) {
          JSONObject lockedResponse;
          synchronized (DeviceAuth.accountLock) {
            try {
              lockedResponse =
                  DeviceAuth.activeSubscription(
                      new DeviceAuth(activity).readAccess().optJSONObject("subscription"));
              // Fills the cache only when it is empty, so a value already written elsewhere is
              // kept.
              if (lockedResponse != null && DeviceAuth.subscriptionCache.isEmpty())
                DeviceAuth.subscriptionCache = lockedResponse.toString();
            } catch (Exception ignored) {
              // Best-effort.
              lockedResponse = null;
            }
          }
          subscription = lockedResponse;
        }
      }
    }

    // Plus de 300 s depuis la dernière heure vue : la mémorise et relance une synchronisation.
    if (now > record.seen + 300) {
      synchronized (lock) {
        // Copied through JSON so the record already returned by loadState is never changed in
        // place.
        SessionState snapshot = SessionState.fromJson(cachedRecord.toJson());
        snapshot.seen = Math.max(snapshot.seen, now);
        cachedRecord = snapshot;
      }
      executor.execute(new BackgroundTask2(activity.getApplicationContext(), 2));
    }

    // An active subscription with nothing from getEffectiveStatus wins. Otherwise no effective limit means
    // 1, and the expiry time picks 2 or 4.
    return subscription != null
            && "active".equals(subscription.optString("status"))
            && UpdateHelper.getEffectiveStatus(subscription, now).isEmpty()
        ? 3
        : ErrorMessages.getEffectiveLimit(record) <= 0
            ? 1
            : now < ErrorMessages.getExpiryTime(record) ? 2 : 4;
  }

  public static long currentTime(Context context) {
    SessionState record = loadState(context);
    long now = System.currentTimeMillis() / 1000;
    long elapsed = SystemClock.elapsedRealtime();
    // Heure estimée : jamais avant la dernière heure vue ni, après réponse du serveur, avant son
    // heure avancée du temps écoulé depuis, tant que l'appareil n'a pas redémarré.
    long bootCount = 0;
    try {
      bootCount =
          android.provider.Settings.Global.getInt(
              context.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, 0);
    } catch (Exception ignored) {
      // Valeur par défaut 0 prévaut si l'API est restreinte ici.
    }
    // Example: clock 1000 and seen 1200 give 1200, so turning the clock back gains nothing.
    long estimate = Math.max(now, record.seen);
    if (record.answered) {
      // elapsedRealtime repart de zéro au redémarrage : son delta ne vaut que pour le même
      // compteur de démarrages.
      estimate = Math.max(estimate, record.serverNow);
      // Example: serverNow 5000, elapsedAt 10000 ms, elapsed 70000 ms give 5060. An elapsed value
      // below elapsedAt means the counter restarted, so the delta is skipped.
      if (bootCount == record.boot && elapsed >= record.elapsedAt)
        return Math.max(estimate, (elapsed - record.elapsedAt) / 1000 + record.serverNow);
    }
    return estimate;
  }

  public static SessionState loadState(Context context) {
    synchronized (lock) {
      // Set before reading, so a failed read is not retried and an empty record is used instead.
      if (!loaded) {
        loaded = true;
        try {
          DeviceAuth auth = new DeviceAuth(context);
          JSONObject stored =
              auth.readEncrypted(
                  new AtomicFile(new File(auth.context.getNoBackupFilesDir(), "play.bin")),
                  auth.associatedData("play"));
          cachedRecord = SessionState.fromJson(stored);
        } catch (Exception ignored) {
          cachedRecord = new SessionState();
        }
      }
      return cachedRecord;
    }
  }

  public static void saveState(Context context, SessionState record) {
    synchronized (lock) {
      // The cache is updated before the write, so the new state stays visible even if the write
      // fails.
      cachedRecord = record;
      loaded = true;
    }
    try {
      DeviceAuth auth = new DeviceAuth(context);
      auth.savePlay(record.toJson());
    } catch (Exception ignored) {
      // Le cache en mémoire reste autoritaire pour cette session.
    }
  }

  // Synchronise l'état en arrière-plan puis rappelle callback sur le thread principal.
  public static void refreshAsync(MainActivity activity, boolean force, Callback callback) {
    Context appContext = activity.getApplicationContext();
    // Main looper, so the callback runs on the UI thread.
    Handler handler = new Handler(Looper.getMainLooper());
    executor.execute(new BackgroundAction(appContext, force, callback, handler, 1));
  }
}
