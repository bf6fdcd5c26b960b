package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import tasks.ScheduledTask;

/**
 * Cancel and deadline state for one resolve; the 15 s deadline is fixed when the task is built.
 */
public final class ResolveTask {

    public final QueryState owner;
    public final long deadline;
    public volatile boolean cancelled;
    public volatile HttpsURLConnection connection;

    public volatile Future pending;

    public ResolveTask(QueryState owner) {
        // nanoTime is not affected by wall clock changes.
        this.deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(15000L /* 15 s timeout */);
        this.owner = owner;
    }

    /**
     * Throws when the task was cancelled, the thread was interrupted
     * or the deadline has passed.
     *
     * @throws CodedIOException if the task may not go on
     */
    public static void checkNotCancelled(ResolveTask task) throws CodedIOException {

        // isInterrupted leaves the thread's interrupt flag set.
        if (task.cancelled || Thread.currentThread().isInterrupted())
            throw new CodedIOException(1, 0, "Cancelled");

        // toMillis truncates, so less than 1 ms left already counts as past the deadline.
        if (task.remainingMillis() <= 0L)
            throw new CodedIOException(1, 0, "Resolution deadline");
    }

    /**
     * Posts the result to the main thread unless the task was cancelled
     * or has no owner.
     *
     * @param item the result
     * @param reqId the request the result belongs to
     */
    public static void postResult(ResolveTask task, EditableItem item, int reqId) {
        if (task.owner != null && !task.cancelled) {
            Handler handler = EpisodeSources.mainHandler;
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
                EpisodeSources.mainHandler = handler;
            }
            handler.post(new ScheduledTask(task, item, reqId, 2));
        }
    }

    // marks the task cancelled and aborts the open connection and pending work
    public final void cancel() {
        cancelled = true;
        // The volatile fields are read once into locals, since another thread may change them.
        HttpURLConnection conn = connection;
        if (conn != null) conn.disconnect();
        Future future = pending;
        // cancel(true) interrupts the running thread, which checkNotCancelled then sees.
        if (future != null) future.cancel(true);
    }

    // milliseconds left until the deadline
    public final long remainingMillis() {
        // Negative once the deadline has passed.
        return TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
    }
}
