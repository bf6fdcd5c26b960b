/*
 * Animator listener that records whether its run was cancelled and, when the run ends, updates the
 * page dots view it was built for.
 */
package anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import app.ui.PageDotsView;

/**
 * End of an animation, chosen by kind (6: the page dots). When the dots' animator ends it is
 * dropped and the dots settle on their target; a cancelled one leaves the position where it was,
 * since a new animation starts from there.
 */
public final class StateListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Object view;
    public boolean cancelled;

    public StateListener(int kind, Object view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        PageDotsView dots = (PageDotsView) view;
        // The field is cleared only if the view still points at this animator, so a newer animator
        // started in the meantime is kept.
        if (dots.animator == animation) dots.animator = null;
        // Android calls onAnimationEnd after onAnimationCancel, so when a cancel ends the run the
        // flag is already set by this point.
        if (!cancelled) {
            dots.position = dots.target;
            dots.invalidate();
        }
    }
}
