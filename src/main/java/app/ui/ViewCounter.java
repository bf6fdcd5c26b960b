/*
 * Caches per-series view counts keyed by slug and fetches missing or stale ones from the server in
 * batches. recordView queues a valid slug and, when no flush is scheduled, posts a BackgroundTask2
 * on the main handler after 400 ms. flushPending takes up to 100 queued slugs and reposts when
 * more remain. It sends the batch to play/views, stores each count with the fetch time and then
 * posts SpeedTestTask. The shared maps, sets and flags are accessed under lock, and the network
 * call runs outside it.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import b2.SpeedTestTask;

import net.calnorix.geny.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Caches per-series view counts, fetched from the server in batches.
 */
public abstract class ViewCounter {
    /**
     * Created lazily from the main looper wherever it is first needed.
     */
    public static volatile Handler mainHandler;
    /**
     * Stays true while a delayed post is pending, so recordView posts at most one at a time.
     */
    public static boolean flushScheduled;
    public static Runnable flushTask;
    /**
     * Accepts 1 to 200 characters: a lowercase letter or digit first, then lowercase letters,
     * digits or hyphens.
     */
    public static final Pattern slugPattern = Pattern.compile("[a-z0-9][a-z0-9-]{0,199}");
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Geny-views", Thread.NORM_PRIORITY));
    public static final Object lock = new Object();
    /** Run on the main thread when cached counts change (CatalogueView publishes it under lock). */
    public static Runnable listener;
    /**
     * Maps a slug to long[]{count, elapsedRealtime at fetch}.
     */
    public static final HashMap viewCache = new HashMap();
    /**
     * Slugs waiting for the next batch. Insertion order decides which are sent first, and
     * duplicates collapse.
     */
    public static final LinkedHashSet pendingSlugs = new LinkedHashSet();
    public static final LinkedHashSet knownSlugs = new LinkedHashSet();
    /**
     * Starts far in the past so the first flush is never in back-off. MIN_VALUE / 2 keeps
     * elapsedRealtime() minus it from overflowing.
     */
    public static long lastFailureMillis = Long.MIN_VALUE / 2;

    /**
     * Values of 100 or more round to a whole number. Smaller values are floored to one decimal in
     * the current locale: 1.25 gives "1.2" and 12.99 gives "12.9".
     */
    public static String formatRounded(double value) {
        String text;
        if (value >= 100.0) {
            text = String.valueOf(Math.round(value));
        } else {
            text = String.format(TunnelHelper.currentLocale(), "%.1f", Double.valueOf(Math.floor(value * 10.0) / 10.0));
        }
        // Drop a trailing zero decimal ("1.0" -> "1")
        return text.endsWith(TunnelHelper.useEnglish ? ".0" : ",0") ? text.substring(0, text.length() - 2) : text;
    }

    /**
     * Returns the cached count, or -1 if the slug was never fetched; the age of the entry is not
     * checked here.
     */
    public static long getCachedViews(String slug) {
        synchronized (lock) {
            long[] entry = (long[]) viewCache.get(slug);
            if (entry == null) {
                return -1L;
            }
            return entry[0];
        }
    }

    public static void flushPending(Context context) {
        ArrayList batch = new ArrayList();
        synchronized (lock) {
            flushScheduled = false;
            // Back off for a minute after a failed request
            if (SystemClock.elapsedRealtime() - lastFailureMillis < 60000) {
                // During back-off, queued slugs are discarded rather than kept; a later recordView
                // for the same slug queues it again.
                pendingSlugs.clear();
                return;
            }
            Iterator iterator = pendingSlugs.iterator();
            // Takes at most 100 slugs in queue order, removing each from the queue.
            while (iterator.hasNext() && batch.size() < 100) {
                batch.add((String) iterator.next());
                iterator.remove();
            }
            // Leftover slugs get another delayed post, so 250 queued slugs go out as batches of
            // 100, 100 and 50.
            if (!pendingSlugs.isEmpty()) {
                flushScheduled = true;
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                mainHandler.postDelayed(new BackgroundTask2(context, 5), 400);
            }
        }
        if (!batch.isEmpty()) {
            try {
                Context applicationContext = context.getApplicationContext();
                new AtomicFile(new File(applicationContext.getNoBackupFilesDir(), "access.bin"));
                // Sends {"series": [slugs]} and reads the "views" object from the reply.
                JSONObject views = DeviceAuth.postJson(DeviceAuth.getApiBase(applicationContext), "play/views", new JSONObject().put("series", new JSONArray(batch))).optJSONObject("views");
                long elapsedRealtime = SystemClock.elapsedRealtime();
                synchronized (lock) {
                    for (Object item : batch) {
                        String slug = (String) item;
                        // Every slug in the batch is cached, with 0 when it is absent or negative,
                        // so it is not requested again for five minutes.
                        viewCache.put(slug, new long[]{views == null ? 0 : Math.max(0, views.optLong(slug, 0)), elapsedRealtime});
                    }
                }
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                mainHandler.post(new SpeedTestTask(1));
            } catch (Exception e) {
                synchronized (lock) {
                    lastFailureMillis = SystemClock.elapsedRealtime();
                }
            }
        }
    }

    /**
     * Counts under 1000 are shown exactly; larger ones use K or M through formatRounded. For
     * example, 1500 gives "1.5K views" in English, and 999999 gives "1000K" because rounding
     * happens after the unit is chosen.
     */
    public static String formatViews(long count) {
        boolean english = TunnelHelper.useEnglish;
        String number;
        if (count < 1000) {
            number = String.valueOf(count);
        } else if (count < 1000000) {
            number = formatRounded(((double) count) / 1000.0d) + (english ? "K" : " k");
        } else {
            number = formatRounded(((double) count) / 1000000.0d) + (english ? "M" : " M");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(number);
        if (english) {
            sb.append(count == 1 ? " view" : " views");
        } else {
            // French uses the singular for 0 and 1; English uses it only for 1.
            sb.append(count <= 1 ? " vue" : " vues");
        }
        return sb.toString();
    }

    public static void recordView(MainActivity activity, String slug) {
        if (slug != null) {
            if (slugPattern.matcher(slug).matches()) {
                Context applicationContext = activity.getApplicationContext();
                synchronized (lock) {
                    long[] entry = (long[]) viewCache.get(slug);
                    // Counts fetched within the last five minutes are not requested again
                    if (entry == null || SystemClock.elapsedRealtime() - entry[1] >= 300000) {
                        // add returns false for a slug already queued. Only the first new slug
                        // while no flush is scheduled posts the delayed task; later slugs simply
                        // join the queue.
                        if (pendingSlugs.add(slug) && !flushScheduled) {
                            flushScheduled = true;
                            if (mainHandler == null) {
                                mainHandler = new Handler(Looper.getMainLooper());
                            }
                            mainHandler.postDelayed(new BackgroundTask2(applicationContext, 3), 400);
                        }
                    }
                }
            }
        }
    }
}
