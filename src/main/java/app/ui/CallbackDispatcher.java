/*
 * Holds a result listener together with the store whose main handler runs it; dispatch posts a
 * TaskRunnable carrying the value and error to that handler, and does nothing when no listener was
 * supplied.
 */
package app.ui;

import app.compat.TaskRunnable;

public final class CallbackDispatcher {
    public final ResultListener callback;
    public final CatalogStore handler;
    public volatile boolean done;
    /** Set by CatalogueView.cancelRequest; a cancelled request delivers nothing. */
    public volatile boolean cancelled;
    public volatile CatalogFetchTask pending;

    public CallbackDispatcher(CatalogStore store, ResultListener callback) {
        this.handler = store;
        this.callback = callback;
        // A dispatcher with no listener starts out done.
        this.done = callback == null;
    }

    public final void dispatch(Object value, ApiException error) {
        if (this.callback == null) {
            return;
        }
        this.handler.mainHandler.post(new TaskRunnable(this, error, value, 2));
    }
}
