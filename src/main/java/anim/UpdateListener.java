/*
 * Animator update listener that, on every frame, reads the animated value as a Float and writes it
 * into the view field picked by kind. It then invalidates that view so it redraws with the new
 * value.
 */
package anim;

import android.animation.ValueAnimator;

import app.ui.PageDotsView;
import app.ui.PlaybackSeekBar;
import app.ui.ProgressBarView2;

/**
 * Copies an animator's float value into a view and redraws it, chosen by kind: 1 the page dots'
 * position, 3 the seek bar's press progress, 5 the progress bar's fill.
 */
public final class UpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final Object view;
    public final int kind;

    public UpdateListener(Object view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce floats. An int-valued animator would fail this cast.
        float value = (Float) animation.getAnimatedValue();
        switch (kind) {
            case 1: {
                PageDotsView dots = (PageDotsView) view;
                dots.position = value;
                dots.invalidate();
                return;
            }
            case 3: {
                PlaybackSeekBar bar = (PlaybackSeekBar) view;
                bar.progress = value;
                bar.invalidate();
                return;
            }
            // Every kind other than 1 and 3 lands here and casts view to ProgressBarView2, so kind
            // and view must be paired correctly when the listener is built.
            default: {
                ProgressBarView2 bar = (ProgressBarView2) view;
                bar.progress = value;
                bar.invalidate();
            }
        }
    }
}
