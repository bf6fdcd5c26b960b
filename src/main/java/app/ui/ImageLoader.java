/*
 * Loads remote images into ImageViews for one Activity. On the main thread, loadNow checks a
 * memory cache sized from the device memory class, and otherwise shares one ImageLoadTask per URL
 * that runs on a four-thread pool; downloadBytes and decodeBitmap give a bounded HTTPS fetch and a
 * downsampled RGB_565 decode. The view and URL maps are main-thread state that link views to
 * tasks, with views held weakly so collected ones drop out. While scrolling or paused, tasks wait
 * in pendingTasks until processQueue submits them. close runs once: it stops the pool, cancels
 * running tasks, empties the cache, and tears down the maps and callbacks on the main thread.
 */
package app.ui;

import app.compat.FlagTask;
import app.compat.PlayerEventTask;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import cache.LruCache2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

/** Per-Activity image loader backed by a small thread pool and a memory cache. */
public final class ImageLoader implements AutoCloseable {
    public final Application application;
    /**
     * Held weakly; loadNow does nothing once the activity is gone, finishing or destroyed.
     */
    public final WeakReference<Activity> activityRef;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ThreadPoolExecutor executor;
    public final BitmapCache memoryCache;
    public final AtomicBoolean closed = new AtomicBoolean();
    /**
     * The task each view currently waits on; weak keys let a collected view drop out on its own.
     */
    public final WeakHashMap<ImageView, ImageLoadTask> viewTasks = new WeakHashMap<>();
    /**
     * The URL and clamped target width last requested per view, recorded even when the cache
     * satisfies the request.
     */
    public final WeakHashMap<ImageView, NameAndCode> viewRequests = new WeakHashMap<>();
    /**
     * At most one task per URL; loadNow and processQueue remove the entry when the pool rejects a
     * task or no live view still waits on it.
     */
    public final HashMap<String, ImageLoadTask> urlTasks = new HashMap<>();
    public final ArrayList<ImageLoadTask> pendingTasks = new ArrayList<>();
    // Failure times by URL; a failed URL is not requested again for a minute.
    public final LruCache2 failureTimes = new LruCache2(16, 0.75f, true, 3);
    /**
     * Backed by a ConcurrentHashMap so close can iterate it from any thread.
     */
    public final Set<ImageLoadTask> activeTasks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Guarded by synchronizing on the set itself in logFailure.
     */
    public final HashSet<String> loggedErrors = new HashSet<>();
    public final ImageAttachListener attachListener = new ImageAttachListener(this);
    public final MemoryTrimCallbacks componentCallbacks = new MemoryTrimCallbacks(this);
    public final ActivityLifecycleTracker lifecycleCallbacks = new ActivityLifecycleTracker(this);
    /**
     * Either flag holds new tasks in pendingTasks instead of submitting them.
     */
    public boolean scrolling;
    public boolean paused;

    public ImageLoader(Activity activity) {
        if (activity == null) throw new IllegalArgumentException("An Activity is required");
        // The view and URL maps are unsynchronized and used from the main thread, so construction
        // is pinned there as well.
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Create image loader on the main thread");
        this.activityRef = new WeakReference<>(activity);
        this.application = activity.getApplication();
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        long memoryClass = manager == null ? 64L : manager.getMemoryClass(); // MB; clamped below
        // An eighth of the memory class, clamped to 8–64 MB: a class of 256 gives 32 MB, 48 gives
        // 6 MB raised to 8 MB, and 1024 gives 128 MB capped at 64 MB.
        int cacheBytes = (int) Math.max(8L * 1024 * 1024, Math.min(64L * 1024 * 1024, memoryClass * 1024 * 1024 / 8));
        memoryCache = new BitmapCache(cacheBytes);
        AtomicInteger counter = new AtomicInteger();
        executor = new ThreadPoolExecutor(4, 4, 20, TimeUnit.SECONDS, new RunnableQueue(1), new NamedThreadFactory2("GenyPlay-image", counter, 1));
        // Lets even the four core threads exit after 20 idle seconds.
        executor.allowCoreThreadTimeOut(true);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        application.registerComponentCallbacks(componentCallbacks);
        // An activity that is already destroyed closes the loader at once, which unregisters the
        // callbacks just added.
        if (activity.isDestroyed()) close();
    }

    public static void setBitmapAnimated(ImageView view, Bitmap bitmap, boolean animate) {
        // Cancels any running fade first, so an older animation cannot overwrite the alpha set
        // below.
        view.animate().cancel();
        view.setImageBitmap(bitmap);
        if (!animate) { view.setAlpha(1f); return; }
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Follows redirects by hand under one 15-second deadline shared by every hop, rechecking
     * cancellation and the URL guard on each one. It returns the body only for a 200 image
     * response that is not SVG, with an accepted encoding and at most 4 MiB; every other outcome
     * throws.
     */
    public static byte[] downloadBytes(ImageLoader loader, ImageLoadTask task) throws IOException {
        String url = task.url;
        long deadline = SystemClock.elapsedRealtime() + 15_000;
        for (int redirects = 0; ; redirects++) {
            task.checkCancelled();
            if (!UrlGuard.isAllowedUrl(url)) throw new ImageException(0, "refused", url);
            HttpsURLConnection connection = ErrorMessages.openSecureConnection(url);
            // Exposed on the task so close and clearAll can close it from another thread and abort
            // a blocked read.
            task.connection = connection;
            InputStream input = null;
            boolean completed = false;
            String resolved;
            try {
                task.checkCancelled();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5_000);
                // Example: with 12 s of the deadline left the read timeout is 8 s, and with 300 ms
                // left it is raised to 1 s.
                connection.setReadTimeout((int) Math.max(1_000, Math.min(8_000, deadline - SystemClock.elapsedRealtime())));
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setRequestProperty("Accept", "image/webp,image/jpeg,image/png,image/gif,image/*;q=0.8");
                // Asks for an unencoded body, so the size limits count raw image bytes.
                connection.setRequestProperty("Accept-Encoding", "identity");
                int status = connection.getResponseCode();
                task.checkCancelled();
                if (SystemClock.elapsedRealtime() > deadline) throw new SocketTimeoutException("Image request expired");
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    // Follow at most three redirects, each checked against the original URL.
                    String target = connection.getHeaderField("Location");
                    if (redirects == 3 || target == null || target.length() > 8_192) {
                        throw new ImageException(status, "redirect", url);
                    }
                    // A relative Location resolves against the current URL, and a malformed one
                    // becomes the same redirect error.
                    try { resolved = URI.create(url).resolve(target).toString(); }
                    catch (IllegalArgumentException malformed) { throw new ImageException(status, "redirect", url); }
                    // Pairs the current hop's URL with the target for the redirect rule, then
                    // applies the general URL rule to the target alone.
                    if (!UrlGuard.isAllowedRedirect(url, resolved, false) || !UrlGuard.isAllowedUrl(resolved)) {
                        throw new ImageException(status, "redirect", url);
                    }
                } else {
                    if (status != 200) throw new ImageException(status, "http", url);
                    String type = connection.getContentType();
                    if (type == null) throw new ImageException(status, "type", url);
                    // Drops parameters and normalizes case, so "Image/JPEG; charset=x" becomes
                    // "image/jpeg".
                    type = type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
                    if (!type.startsWith("image/") || type.equals("image/svg+xml")) throw new ImageException(status, "type", url);
                    String transform = connection.getContentEncoding();
                    // A base64 content encoding is tolerated only if the bytes still start like an
                    // image, which is checked after reading.
                    boolean base64 = "base64".equalsIgnoreCase(transform);
                    if (transform != null && !transform.equalsIgnoreCase("identity") && !base64) {
                        throw new ImageException(status, "encoding", url);
                    }
                    long declared = connection.getContentLengthLong();
                    // A declared length over 4 MiB fails before reading; an unknown length (-1)
                    // passes and is bounded during the read loop.
                    if (declared > 4_194_304L) throw new ImageException(status, "size", url);
                    input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream(declared > 0 ? (int) declared : 32_768);
                    byte[] buffer = new byte[16_384];
                    int total = 0, read;
                    while ((read = input.read(buffer)) != -1) {
                        task.checkCancelled();
                        if (SystemClock.elapsedRealtime() > deadline) throw new SocketTimeoutException("Image request expired");
                        // Written as a subtraction so the sum cannot overflow; with total at
                        // 4,190,000 a 16,384-byte read exceeds the 4,304 bytes left and fails.
                        if (read > 4_194_304 - total) throw new ImageException(status, "size", url);
                        output.write(buffer, 0, read);
                        total += read;
                    }
                    if (total == 0) throw new ImageException(status, "empty", url);
                    if (base64 && !isImageData(output.toByteArray())) throw new ImageException(status, "encoding", url);
                    completed = true;
                    return output.toByteArray();
                }
            } finally {
                // Runs on every exit, so later cancellation never touches a finished connection.
                task.connection = null;
                ErrorMessages.closeQuietly(connection, input, completed);
            }
            // Reached only after a redirect was accepted; the next pass opens the resolved URL.
            url = resolved;
        }
    }

    /** Checks for JPEG, PNG, GIF, WebP or BMP magic bytes. */
    public static boolean isImageData(byte[] b) {
        // Twelve bytes are required because the longest signature check reads up to index 11.
        if (b == null || b.length < 12) return false;
        int a = b[0] & 255, c = b[1] & 255;
        return (a == 255 && c == 216) || (a == 137 && b[1] == 80 && b[2] == 78 && b[3] == 71)
            || (a == 71 && b[1] == 73 && b[2] == 70) || (a == 82 && b[1] == 73 && b[2] == 70 && b[3] == 70
            && b[8] == 87 && b[9] == 69 && b[10] == 66 && b[11] == 80) || (a == 66 && b[1] == 77);
    }

    public static BitmapEntry decodeBitmap(int maxWidth, byte[] bytes) throws ImageException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // Rejects unreadable headers, sides over 16,384 pixels, and more than 64 Mi pixels in
        // total.
        if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth > 16_384
                || options.outHeight > 16_384 || (long) options.outWidth * options.outHeight > 64L * 1024 * 1024)
            throw new ImageException(0, "dimensions", null);
        // RGB_565 uses two bytes per pixel and keeps no alpha.
        Bitmap.Config config = Bitmap.Config.RGB_565;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = config;
        int wanted = Math.min(maxWidth, options.outWidth);
        int sample = 1, width = options.outWidth, height = options.outHeight;
        // Subsample while the result stays at least as wide as wanted, then until it fits 1280x2560.
        if (wanted > 0) while (width / (sample * 2) >= wanted) sample *= 2;
        while ((width + sample - 1) / sample > 1_280 || (height + sample - 1) / sample > 2_560) sample *= 2;
        decodeOptions.inSampleSize = sample;
        int sampledWidth = (options.outWidth + sample - 1) / sample;
        // Continuing the example, 600 exceeds 500 + 62, so density scaling brings the width down
        // to about 500; a width within an eighth over wanted is kept unscaled.
        decodeOptions.inScaled = sampledWidth > wanted + wanted / 8;
        if (decodeOptions.inScaled) { decodeOptions.inDensity = sampledWidth; decodeOptions.inTargetDensity = wanted; }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
        if (bitmap == null) throw new ImageException(0, "decode", null);
        // Checks the decoded result again and recycles it before throwing, so an oversized bitmap
        // is not kept.
        if (bitmap.getWidth() > 1_280 || bitmap.getHeight() > 2_560
                || bitmap.getAllocationByteCount() > 12_800 * 1024) { bitmap.recycle(); throw new ImageException(0, "dimensions", null); }
        // The flag is true only for a decode at full resolution, and the source width is kept
        // alongside it.
        return new BitmapEntry(bitmap, decodeOptions.inSampleSize == 1 && !decodeOptions.inScaled, options.outWidth);
    }

    /**
     * Main-thread teardown: cancels every URL task and closes its connection, empties the queues,
     * detaches views, clears both view maps, unregisters the application callbacks and drops the
     * activity.
     */
    public final void clearAll() {
        Application application = this.application;
        WeakHashMap<ImageView, ImageLoadTask> tasks = viewTasks; WeakHashMap<ImageView, NameAndCode> requests = viewRequests;
        // Also removes deferred loads posted by load that have not run yet.
        mainHandler.removeCallbacksAndMessages(null);
        for (ImageLoadTask task : urlTasks.values()) { task.cancelled.set(true); HttpsURLConnection c = task.connection; if (c != null) ErrorMessages.closeQuietly(c, null, false); }
        urlTasks.clear(); pendingTasks.clear();
        // Detach the listener from every tracked view.
        java.util.HashSet<ImageView> views = new java.util.HashSet<>(requests.keySet());
        views.addAll(tasks.keySet());
        for (ImageView view : views) {
            view.removeOnAttachStateChangeListener(attachListener);
        }
        tasks.clear(); requests.clear();
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        application.unregisterComponentCallbacks(componentCallbacks); activityRef.clear();
    }

    @Override public final void close() {
        // compareAndSet makes the shutdown run once even when called from several threads.
        if (!closed.compareAndSet(false, true)) return;
        // shutdownNow interrupts the workers and discards queued tasks.
        executor.shutdownNow();
        for (ImageLoadTask task : activeTasks) { task.cancelled.set(true); HttpsURLConnection c = task.connection; if (c != null) ErrorMessages.closeQuietly(c, null, false); }
        memoryCache.evictAll();
        // The map cleanup must run on the main thread, so it is posted when close is called
        // elsewhere.
        if (Looper.myLooper() == Looper.getMainLooper()) clearAll(); else mainHandler.post(() -> clearAll());
    }

    public final void processQueue() {
        if (closed.get()) return;
        if (scrolling || paused) {
            // Move queued tasks back to the pending list, most recent first.
            ArrayList<Runnable> drained = new ArrayList<>();
            executor.getQueue().drainTo(drained);
            // Example: a queue holding A, B, C returns as C, B, A ahead of older pending tasks;
            // anything that is not an ImageLoadTask is dropped.
            Collections.reverse(drained);
            ArrayList<ImageLoadTask> requeued = new ArrayList<>();
            for (Runnable runnable : drained) {
                if (runnable instanceof ImageLoadTask) requeued.add((ImageLoadTask) runnable);
            }
            pendingTasks.addAll(0, requeued);
            return;
        }
        ArrayList<ImageLoadTask> tasks = new ArrayList<>(pendingTasks);
        pendingTasks.clear();
        taskLoop:
        for (ImageLoadTask task : tasks) {
            String url = task.url;
            // Skips tasks that were cancelled or whose URL now maps to a different task.
            if (urlTasks.get(url) == task && !task.cancelled.get()) {
                // Start the task only while one of its views is still alive.
                for (Object ref : task.waiters) {
                    if (((WeakReference<?>) ref).get() != null) {
                        try {
                            executor.execute(task);
                        } catch (RejectedExecutionException rejected) {
                            urlTasks.remove(url);
                        }
                        // Jumps to the next task, so a task is submitted once however many live
                        // views wait on it.
                        continue taskLoop;
                    }
                }
                // With no live view left, the URL mapping is removed so a later load creates a
                // fresh task.
                urlTasks.remove(url);
            }
        }
    }

    public final void load(ImageView view, String url, int width) {
        if (view == null || closed.get()) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadNow(view, url, width);
            return;
        }
        WeakReference<ImageView> viewRef = new WeakReference<>(view);
        // Off the main thread, the load is posted with a weak reference so the pending message
        // does not keep the view alive.
        mainHandler.post(new DeferredAction(this, viewRef, url, width));
    }

    public final void loadNow(ImageView view, String url, int width) {
        // Detaching first takes the view off any earlier task, even when this call then returns
        // early.
        detachView(view);
        if (closed.get()) return;
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        view.animate().cancel();
        view.setAlpha(1f);
        view.setImageDrawable(null);
        if (url == null || url.isEmpty()) {
            viewRequests.remove(view);
            return;
        }
        if (!UrlGuard.isAllowedUrl(url)) {
            viewRequests.remove(view);
            logFailure("refused", 0, url, null);
            return;
        }
        // Uses the given width, else the view's width, else the screen width, clamped to 64–1080;
        // an unmeasured view on a 1440-pixel screen gets 1080.
        if (width <= 0) width = view.getWidth();
        int targetWidth = Math.max(64,
                Math.min(1080, width <= 0 ? view.getResources().getDisplayMetrics().widthPixels : width));
        viewRequests.put(view, new NameAndCode(url, targetWidth));
        view.removeOnAttachStateChangeListener(attachListener);
        // Removing before adding keeps a view from being registered twice.
        view.addOnAttachStateChangeListener(attachListener);
        BitmapEntry cached = (BitmapEntry) memoryCache.get(url);
        if (cached != null && !cached.bitmap.isRecycled()) {
            setBitmapAnimated(view, cached.bitmap, false);
            // A cached bitmap that is sharp enough for this view needs no new download.
            if (cached.opaque || cached.bitmap.getWidth() * 4 >= Math.min(targetWidth, cached.version) * 3) return;
        }
        Long failedAt = (Long) failureTimes.get(url);
        if (failedAt != null && SystemClock.elapsedRealtime() - failedAt < 60_000) return;
        ImageLoadTask task = urlTasks.get(url);
        if (task == null) {
            task = new ImageLoadTask(this, url, targetWidth);
            urlTasks.put(url, task);
            if (!scrolling && !paused) {
                try {
                    executor.execute(task);
                } catch (RejectedExecutionException rejected) {
                    urlTasks.remove(task.url);
                }
            } else {
                pendingTasks.add(task);
            }
        } else if (targetWidth > task.maxSize) {
            task.maxSize = targetWidth;
        }
        task.waiters.add(new WeakReference<>(view));
        viewTasks.put(view, task);
    }

    public final void clearImage(ImageView view) {
        if (view == null || closed.get()) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            WeakReference<ImageView> viewRef = new WeakReference<>(view);
            // Off the main thread, the clear is posted back with a weak reference to the view.
            mainHandler.post(new PlayerEventTask(this, viewRef, 24));
            return;
        }
        detachView(view);
        viewRequests.remove(view);
        view.animate().cancel();
        view.setAlpha(1f);
        view.setImageDrawable(null);
    }

    public final void setPaused(boolean paused) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new FlagTask(this, paused, 2));
            return;
        }
        // Only a real change acts: pausing pulls queued work back, and resuming submits what is
        // pending.
        if (!closed.get() && this.paused != paused) {
            this.paused = paused;
            processQueue();
        }
    }

    public final void detachView(ImageView view) {
        ImageLoadTask task = viewTasks.remove(view);
        if (task == null) return;
        // Drop this view and any collected views from the task.
        Iterator<?> iterator = task.waiters.iterator();
        while (iterator.hasNext()) {
            ImageView other = (ImageView) ((WeakReference<?>) iterator.next()).get();
            // Also prunes references whose view was already collected.
            if (other == null || other == view) iterator.remove();
        }
        if (task.waiters.isEmpty()) {
            // Once no view waits on the task, a follow-up is posted to the main handler rather
            // than run inline.
            mainHandler.post(new PlayerEventTask(this, task, 25));
        }
    }

    public final void logFailure(String reason, int status, String url, Exception cause) {
        String host = "?";
        try {
            // A null URL is logged as "-", and a URL that cannot be parsed keeps "?".
            host = url == null ? "-" : URI.create(url).getHost();
        } catch (IllegalArgumentException ignored) {
        }
        String key = reason + status + host;
        // Log each distinct failure once, and at most a limited number of them.
        synchronized (loggedErrors) {
            // Each key is logged once, and logging stops for good after 65 distinct keys.
            if (loggedErrors.size() > 64 || !loggedErrors.add(key)) return;
        }
        Log.w("GenyPlay",
                new StringBuilder("image ").append(reason).append(status > 0 ? " http=" + status : "").append(" host=")
                .append(host).append(cause == null ? "" : " cause=".concat(cause.getClass().getSimpleName())).toString());
    }
}
