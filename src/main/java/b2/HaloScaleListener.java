/*
 * On each frame, copies the animator's value into the overlay's scale and invalidates the overlay
 * so the next draw uses it. The animator must produce Float values, or the cast fails.
 */
package b2;

import android.animation.ValueAnimator;

import app.ui.OverlayBadgeView;

/** Skip-overlay animation (kind 2): the touch halo grows with the animated value. */
public final class HaloScaleListener implements ValueAnimator.AnimatorUpdateListener {
    public final OverlayBadgeView overlay;
    public final int kind;

    public HaloScaleListener(OverlayBadgeView overlay, int kind) {
        this.overlay = overlay;
        this.kind = kind;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        overlay.scale = (Float) animation.getAnimatedValue();
        overlay.invalidate();
    }
}
