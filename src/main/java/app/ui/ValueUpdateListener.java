/*
 * Forwards each animation frame's value to the player's onSlide along with a fixed index. The
 * animator must produce Float values, or the cast throws.
 */
package app.ui;

import android.animation.ValueAnimator;

public final class ValueUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final PlayerController target;
    public final int index;

    public ValueUpdateListener(PlayerController target, int index) {
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        target.onSlide((Float) animator.getAnimatedValue(), index);
    }
}
