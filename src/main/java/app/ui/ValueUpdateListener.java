package app.ui;

import android.animation.ValueAnimator;

public final class ValueUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final EpisodePlayer target;
    public final int index;

    public ValueUpdateListener(EpisodePlayer target, int index) {
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        // The animator must produce Float values, as ValueAnimator.ofFloat does, or this cast
        // throws.
        target.onSlideProgress((Float) animator.getAnimatedValue(), index);
    }
}
