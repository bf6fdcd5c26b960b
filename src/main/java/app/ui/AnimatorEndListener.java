/*
 * Clears the player controller's slide animator reference when a slide animation finishes. It runs
 * a follow-up action only if the animation was not cancelled.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

public final class AnimatorEndListener extends AnimatorListenerAdapter {
    public final PlayerController owner;
    public final ValueAnimator animator;
    public final Runnable endAction;
    public boolean cancelled;

    public AnimatorEndListener(PlayerController owner, ValueAnimator animator, Runnable endAction) {
        super();
        this.owner = owner;
        this.animator = animator;
        this.endAction = endAction;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // The check compares by identity, so a newer animator already stored in slideAnimator is
        // left in place.
        if (owner.slideAnimator == animator) {
            owner.slideAnimator = null;
        }
        // Android calls onAnimationCancel before onAnimationEnd. A cancelled slide therefore still
        // clears the reference but skips endAction.
        if (!cancelled && endAction != null) {
            endAction.run();
        }
    }
}
