/*
 * Chains two option screens: action 0 opens track picker 3 with a follow-up of action 1, and any
 * other action opens subtitle settings, passing the original callback along.
 */
package app.ui;

/**
 * Options-panel continuations: the track picker, then the subtitle settings.
 */
public final class ChainedRunnable implements Runnable {
    public final int action;
    public final PlayerController owner;
    public final Runnable callback;
    public ChainedRunnable(PlayerController owner, Runnable callback, int action) {
        this.action = action; this.owner = owner; this.callback = callback;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: owner.showTrackPicker(3, new ChainedRunnable(owner, callback, 1)); return;
            default: owner.showSubtitleSettings(callback);
        }
    }
}
