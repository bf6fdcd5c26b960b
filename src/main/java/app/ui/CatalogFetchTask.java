package app.ui;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

/**
 * One in-flight catalog request. {@link #connection} and {@link #cancelled} are {@code volatile}
 * so that {@link #cancel()} can be called from another thread: it removes the task from the pool
 * and closes the open connection.
 */
public final class CatalogFetchTask implements Runnable {
    public final CatalogStore store;
    public final String key;
    public final boolean cacheable;

    public volatile HttpsURLConnection connection;
    public volatile boolean cancelled;

    public boolean finished;
    public final ArrayList<CallbackDispatcher> waiters = new ArrayList<>();

    public final ThreadPoolExecutor executor;
    public final Parser loader;

    public CatalogFetchTask(CatalogStore store, String key, boolean cacheable,
                     ThreadPoolExecutor executor, Parser loader) {
        this.store = store;
        this.key = key;
        this.cacheable = cacheable;
        this.executor = executor;
        this.loader = loader;
    }

    /**
     * Set the flag before removing from the pool, so a run() that has already started still stops
     * at its next check. The connection is read once into a local because the volatile field can
     * change between the null check and the close. Closing it unblocks a read in progress on the
     * pool thread.
     */
    public void cancel() {
        cancelled = true;
        executor.remove(this);
        HttpsURLConnection c = connection;
        if (c != null) {
            ErrorMessages.closeQuietly(c, null, false);
        }
    }

    /**
     * Code 5 is what run() treats as a cancellation: it caches nothing and dispatches no callbacks
     * for it.
     */
    public void checkCancelled() throws ApiException {
        if (cancelled || store.closed || Thread.currentThread().isInterrupted()) {
            throw new ApiException(5, 0);
        }
    }

    @Override
    public void run() {
        // A task can still be picked up by a thread after cancel() or a store shutdown; skip the
        // parse then.
        if (cancelled || store.closed) {
            return;
        }
        Object result = null;
        ApiException error = null;
        try {
            result = loader.parse(this);
        } catch (ApiException e) {
            error = e;
        } catch (InterruptedIOException e) {
            // An interrupt after cancel or shutdown counts as a cancellation, not a network failure.
            error = new ApiException(cancelled || store.closed ? 5 : 1, 0);
        } catch (IOException e) {
            // Peer refusal gets its own error code.
            error = new ApiException(
                    cancelled || store.closed ? 5
                            : e instanceof PeerRefusedException ? 4
                            : 0, 0);
            error.initCause(e);
        } catch (RuntimeException | StackOverflowError | OutOfMemoryError e) {
            // Any crash of the parser becomes a plain error instead of killing the pool thread.
            error = new ApiException(3, 0);
        }
        ArrayList<CallbackDispatcher> toDispatch;
        synchronized (store.lock) {
            // Only clear the entry if it still points to this task, so a newer task for the same
            // key stays registered.
            if (store.inFlight.get(key) == this) {
                store.inFlight.remove(key);
            }
            // Take the waiters under the lock so that callbacks can run after it is released.
            toDispatch = new ArrayList<>(waiters);
            waiters.clear();
            // Cache only a successful result, and never once the task is cancelled or the store is
            // closed.
            if (cacheable && result != null && !cancelled && !store.closed) {
                TimedValue timed = new TimedValue();
                timed.value = result;
                // elapsedRealtime is monotonic, so cache ages are not affected by changes to the
                // wall clock.
                timed.timestamp = SystemClock.elapsedRealtime();
                store.cache.put(key, timed);
            }
        }
        if (store.closed || toDispatch.isEmpty()) {
            return; // no callbacks after shutdown
        }
        // Cancelled requests are dropped silently.
        if (error != null && error.code == 5) {
            return;
        }
        if (error != null) {
            Throwable cause = error.getCause();
            int http = error.httpStatus;
            Log.w("GenyPlay", "catalog " + CatalogStore.errorName(error.code)
                    + (http > 0 ? " http=" + http : "")
                    + " host=catalog.example"
                    + (cause == null ? "" : " cause=" + cause.getClass().getSimpleName()));
        }
        // Each waiter gets either the extracted result or the error, never both.
        for (CallbackDispatcher dispatcher : toDispatch) {
            dispatcher.dispatch(error == null ? CatalogStore.extract(result) : null, error);
        }
    }
}
