package app.ui;

import android.view.View;

/**
 * {@code kind} 0 fades the view out and then runs {@code kind} 1, which hides it.
 */
public final class FadeOutRunnable implements Runnable {
    public final int kind;
    public final OverlayBadgeView view;

    public FadeOutRunnable(OverlayBadgeView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                OverlayBadgeView self = view;
                // The view is hidden only after the 220 ms fade ends, so it keeps its layout space
                // while it fades.
                self.animate().alpha(0f).setDuration(220L)
                        .withEndAction(new FadeOutRunnable(self, 1)).start();
                break;
            default:
                view.setVisibility(View.GONE);
        }
    }

}
