/*
 * Turns gestures on a SwipeLayout into player actions. A single tap becomes a view click, a double
 * tap is passed to PlayerController with its position, and a long press starts a double-speed
 * boost. onDown returns true so the detector keeps tracking the gesture and the later callbacks
 * can fire.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import r.o0_2;
import y.w_2;

public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    public final SwipeLayout view;

    public GestureHandler(SwipeLayout view) {
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        view.performClick();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        PlayerController.handleDoubleTap(view.pager, e.getX(), e.getY());
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        SwipeLayout v = view;
        if (v.dragging) return;
        PlayerController p = v.pager;
        w_2 ep = p.player;
        // The boost starts only while the current episode is playing, with no failure, not ended,
        // no seek drag in progress and no boost already active.
        if (p.speedBoostActive || (p.seekBarView != null && p.seekBarView.dragging) || ep == null
                || !p.isCurrentEpisodePlaying() || !ep.g()
                || p.failureReason != 0 || p.ended) {
            return;
        }
        // The flag is set before the speed changes, so a repeated long press returns early above.
        p.speedBoostActive = true;
        // Double speed while the press lasts, keeping the current pitch.
        ep.g0();
        ep.V(new o0_2(2.0f, ep.p0.o.b));
        View surface = p.gestureView;
        if (surface != null) surface.performHapticFeedback(0);
        p.hideNextCard();
        // Any running animation is cancelled and alpha is reset to 0, so the label fades in from
        // hidden over 150 ms every time.
        p.boostLabel.animate().cancel();
        p.boostLabel.setAlpha(0.0f);
        p.boostLabel.setVisibility(View.VISIBLE);
        p.boostLabel.animate().alpha(1.0f).setDuration(150L).start();
    }
}
