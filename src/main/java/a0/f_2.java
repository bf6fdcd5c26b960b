/*
 * Runnable that, for kind 21, completes a debounced save. It clears the saver's pending slot while
 * holding the saver's monitor, then runs the stored save task. Every other kind does nothing.
 */
package a0;

import app.compat.DebouncedSaver;

/**
 * Kind 21: the progress store's delayed flush; it frees the saver's slot, then runs its save task
 * (SaveTask 20), so a later change schedules a new flush. Kind 26: the player's analytics
 * collector at release, which holds nothing to free in the stand-in player.
 */
public final class f_2 implements Runnable {
    public final int kind;
    public final Object target;

    public f_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 21) {
            DebouncedSaver saver = (DebouncedSaver) target;
            // Only the clearing happens inside the synchronized block. The save task itself runs
            // after the monitor is released, so the write holds no lock.
            synchronized (saver) {
                saver.pending = null;
            }
            ((Runnable) saver.task).run();
        }
    }
}
