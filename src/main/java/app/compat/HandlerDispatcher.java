/*
 * Posts PlayerEventTask wrappers for events and results onto a Handler on behalf of a y.t_2 owner.
 * Whenever the stored handler is null, the post is silently dropped.
 */
package app.compat;

import android.os.Handler;

public final class HandlerDispatcher {
    public final Handler handler;
    public final y.t_2 owner;

    public HandlerDispatcher(Handler handler, y.t_2 owner, int mode) {
        switch (mode) {
            case 1:
                // Without an owner nothing is ever posted.
                if (owner != null) {
                    // Throws NullPointerException here when an owner is given without a handler.
                    handler.getClass();
                } else {
                    handler = null;
                }
                this.handler = handler;
                this.owner = owner;
                return;
            default:
                // Other modes store both values as given, so the handler may be null even when
                // there is an owner.
                this.handler = handler;
                this.owner = owner;
                return;
        }
    }

    public void postEvent(y.c_2 event) {
        // Acquire the event's monitor so its latest state is visible before posting.
        synchronized(event) {
        }

        Handler targetHandler = this.handler;
        if (targetHandler != null) {
            // Events are wrapped with code 0, and results with code 12.
            targetHandler.post(new PlayerEventTask(this, event, 0));
        }
    }

    public void postResult(r.k1_2 result) {
        if (this.handler != null) {
            this.handler.post(new PlayerEventTask(this, result, 12));
        }
    }
}
