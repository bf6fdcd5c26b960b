/*
 * Handles tasks a thread pool rejects by evicting the oldest queued task and resubmitting,
 * finishing any dropped PrefetchTask with null.
 */
package app.ui;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public final class QueueRejectionHandler implements RejectedExecutionHandler {
    // Drops the oldest queued task to make room; tasks that cannot run are completed with null.
    @Override
    public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        // After shutdown nothing is resubmitted; only the rejected task is finished.
        if (executor.isShutdown()) {
            if (runnable instanceof PrefetchTask) ((PrefetchTask) runnable).finish(null);
            return;
        }
        // poll returns null on an empty queue, which fails the instanceof check and still leads to
        // a resubmit.
        Runnable displaced = executor.getQueue().poll();
        if (displaced instanceof PrefetchTask) ((PrefetchTask) displaced).finish(null);
        try {
            executor.execute(runnable);
        } catch (RuntimeException ignored) {
            if (runnable instanceof PrefetchTask) ((PrefetchTask) runnable).finish(null);
        }
    }
}
