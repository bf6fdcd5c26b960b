/*
 * A blocking deque of Runnables whose offer inserts at the head in every mode, so poll and take
 * return the most recently offered task first.
 */
package app.ui;

import java.util.concurrent.LinkedBlockingDeque;

public final class RunnableQueue extends LinkedBlockingDeque<Runnable> {
    public final int mode;

    public RunnableQueue(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean offer(Runnable runnable) {
        switch (mode) {
            case 0: return offerFirst(runnable);
            default: return offerFirst(runnable);
        }
    }
}
