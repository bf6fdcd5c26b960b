/*
 * Carries an owner, a value and an int code, and run switches on kind to decide what those are.
 * The casts of owner and value hold only when the poster pairs them with the kind it set; a wrong
 * pairing fails with ClassCastException on the main thread. Kinds other than 2 and 3 fall through
 * and do nothing.
 */
package tasks;

import app.ui.EditableItem;
import app.ui.ResolveTask;

/**
 * Main-thread delivery picked by kind. Kind 2 hands a resolve result (item, or null with an
 * error code) to the resolve task's owner unless the task was cancelled meanwhile. Kind 3 runs a
 * hotspot action if its session is still current.
 */
public final class ScheduledTask implements Runnable {
    public final Object owner;
    public final Object value;
    public final int code;
    public final int kind;

    public ScheduledTask(Object owner, Object value, int code, int kind) {
        this.owner = owner;
        this.value = value;
        this.code = code;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                ResolveTask task = (ResolveTask) owner;
                // A null owner is skipped as well as a cancelled task, so a result with no
                // receiver is dropped quietly.
                if (!task.cancelled && task.owner != null) task.owner.deliver((EditableItem) value, code);
                return;
            }
            case 3:
                ((app.ui.HotspotSession) owner).runIfCurrent(code, (app.ui.ThrowingRunnable) value);
                return;
            default:
                return;
        }
    }
}
