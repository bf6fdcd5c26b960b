/*
 * Loads one image URL off the main thread. It either reuses a large enough bitmap from the
 * loader's memory cache or downloads, decodes and caches it, then posts the result to the main
 * handler, null on any failure. Cancellation is signalled by the task's own flag, the loader's
 * closed flag or thread interruption, and checkCancelled turns any of them into an IOException
 * between steps. The task is listed in loader.activeTasks from the start of the work until the
 * finally block.
 */
package app.ui;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import app.compat.PlayerEventTask;

public final class ImageLoadTask implements Runnable {
    public final ImageLoader loader;
    public final String url;
    public volatile int maxSize;
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final ArrayList waiters = new ArrayList(2);
    public volatile HttpsURLConnection connection;
    public volatile boolean started;
    public volatile boolean finished;

    public ImageLoadTask(ImageLoader loader, String url, int maxSize) {
        this.loader = loader;
        this.url = url;
        this.maxSize = maxSize;
    }

    public final void checkCancelled() throws IOException {
        if (cancelled.get() || loader.closed.get() || Thread.currentThread().isInterrupted()) {
            throw new IOException("Image request cancelled");
        }
    }

    @Override
    public final void run() {
        BitmapEntry result = null;
        this.started = true;
        // Checked before registering, so a task cancelled while queued does no work and posts
        // nothing.
        if (cancelled.get() || loader.closed.get()) return;
        loader.activeTasks.add(this);

        try {
            BitmapEntry entry = (BitmapEntry) loader.memoryCache.get(url);
            // A cached bitmap is reused unless it is too small for the requested size or already recycled
            boolean fresh = entry != null
                    && (entry.opaque || entry.bitmap.getWidth() * 4 >= Math.min(maxSize, entry.version) * 3)
                    && !entry.bitmap.isRecycled();

            // For example, with maxSize 400 and version 800 the minimum is 400, so a width of 300
            // passes (300*4 >= 400*3) and 299 forces a download. Opaque entries skip the width
            // test.
            if (fresh) {
                result = entry;
            } else {
                byte[] bytes = ImageLoader.downloadBytes(loader, this);
                checkCancelled();
                result = ImageLoader.decodeBitmap(maxSize, bytes);
                checkCancelled();
                loader.memoryCache.put(url, result);
            }
        } catch (ImageException e) {
            // finished is set for ImageException and decode failures but not for IOExceptions.
            this.finished = true;
            loader.logFailure(e.url, e.status, e.detail != null ? e.detail : url, null);
        } catch (IOException e) {
            // IOExceptions caused by cancellation or closing, including those thrown by
            // checkCancelled, are not logged.
            if (!cancelled.get() && !loader.closed.get()) {
                String category = e instanceof InterruptedIOException ? "timeout" : (e instanceof PeerRefusedException ? "address" : "network");
                loader.logFailure(category, 0, url, e);
            }
        } catch (IllegalArgumentException | SecurityException e) {
            this.finished = true;
            loader.logFailure("decode", 0, url, e);
        } catch (OutOfMemoryError e) {
            // Running out of memory empties the whole memory cache. The null result is still
            // posted.
            loader.memoryCache.evictAll();
        } finally {
            loader.activeTasks.remove(this);
        }

        if (!loader.closed.get()) {
            // Posted even when result is null, but never after the loader has closed.
            loader.mainHandler.post(new PlayerEventTask(this, result, 26));
        }
    }
}
