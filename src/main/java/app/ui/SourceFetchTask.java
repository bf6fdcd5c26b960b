/*
 * Resolves an episode source on a background thread and sends the outcome to its ResolveTask
 * through postResult. A prefetched entry is tried first unless cached is set. Otherwise a live
 * resolve runs, and its result is stored under the URLs. Errors are mapped to codes: the
 * exception's own code, 1 for runtime failures, and 3 for stack overflow or out-of-memory. Logging
 * stops once the task is cancelled, but the result is still posted.
 */
package app.ui;

import android.os.SystemClock;
import android.util.Log;

import java.net.URI;

public final class SourceFetchTask implements Runnable {
    public final ResolveTask owner;
    public final String host;
    public final int port;
    public final String path;
    public final boolean cached;
    public final String[] urls;

    public SourceFetchTask(ResolveTask owner, String host, int port, String path, boolean cached, String[] urls) {
        this.owner = owner;
        this.host = host;
        this.port = port;
        this.path = path;
        this.cached = cached;
        this.urls = urls;
    }

    public void run() {
        ResolveTask r = owner;
        String host = this.host;
        int port = this.port;
        String path = this.path;
        // The field named cached works as a refresh flag: when it is true, the prefetch lookup is
        // skipped and resolveSource is asked to refresh.
        boolean refresh = this.cached;
        String[] urls = this.urls;
        long startedAt = SystemClock.elapsedRealtime();
        try {
            EditableItem info = refresh ? null : EpisodeSources.getPrefetched(urls, r);
            if (info == null) {
                try {
                    info = EpisodeSources.resolveSource(host, port, path, refresh, r);
                } catch (CodedIOException e) {
                    // One retry on code 1, only while enough time remains.
                    if (e.code == 1 && !r.cancelled
                            && r.remainingMillis() >= 2500) {
                        android.util.Log.i("GenyPlay", "source retry after "
                                + e.getMessage());
                        // A failure of this retry is not caught here. It reaches the outer
                        // handler, which posts its code.
                        info = EpisodeSources.resolveSource(host, port, path, refresh, r);
                    } else {
                        throw e;
                    }
                }
                // Only freshly resolved sources are cached; a prefetched hit skips this step.
                EpisodeSources.cacheSource(info, urls);
            }
            if (!r.cancelled) {
                String url = info.id;
                String sourceHost = "?";
                try {
                    // A malformed URL leaves "?" and a URL with no host logs "null", so building
                    // the log line cannot fail the fetch.
                    sourceHost = String.valueOf(URI.create(url).getHost());
                } catch (RuntimeException ignored) {
                }
                android.util.Log.i("GenyPlay", "source ready " + sourceHost
                        + " " + info.label + " in " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
            }
            // Code 0 marks success and is posted even after cancellation, so ResolveTask decides
            // what to do with a late result.
            ResolveTask.postResult(r, info, 0);
        } catch (CodedIOException e) {
            if (!r.cancelled) {
                android.util.Log.w("GenyPlay", "source " + c0.FailureReasons.name(e.code) + ": " + e.getMessage());
            }
            ResolveTask.postResult(r, null, e.code);
        } catch (RuntimeException e) {
            if (!r.cancelled) android.util.Log.w("GenyPlay", "source failed: " + e.getClass().getSimpleName());
            ResolveTask.postResult(r, null, 1);
        } catch (StackOverflowError e) {
            if (!r.cancelled) android.util.Log.w("GenyPlay", "source parse failed: " + e.getClass().getSimpleName());
            ResolveTask.postResult(r, null, 3);
        } catch (OutOfMemoryError e) {
            if (!r.cancelled) android.util.Log.w("GenyPlay", "source parse failed: " + e.getClass().getSimpleName());
            ResolveTask.postResult(r, null, 3);
        }
    }
}
