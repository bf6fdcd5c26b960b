/*
 * Draws a playback bar and turns touch and accessibility input into seeks. timeToX and xToTime
 * convert between times and x positions over a track inset by padding plus 10 dp at each end, the
 * same span that onDraw paints. A touch goes down, may become a horizontal drag that updates
 * dragPosition and a time preview, and ends in finishSeek, which reports to the listener.
 * listener.target must be a PlayerController whenever a listener is set. progress, animated
 * between 0 and 1, thickens the track and thumb while pressed.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;

import anim.UpdateListener;
import app.compat.PositionListener;

/** Barre de progression du lecteur : tampon, position, curseur, glisser pour
 *  chercher (avec aperçu du temps) et pas de 10 s en accessibilité. */
public final class PlaybackSeekBar extends View {
    /**
     * Pixel distance a finger may move before a press counts as movement; used both to start a
     * drag and to detect a tap.
     */
    public final int touchSlop;
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bufferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF trackRect = new RectF();
    public long position;   // ms
    public long duration;   // ms (0 = inconnue)
    public long bufferedPosition;
    /**
     * Set on down and cleared when a gesture ends; a tap only seeks if this is still set on up.
     */
    public boolean pressed;
    public float downX;
    public float downY;
    public ValueAnimator animator;
    public PositionListener listener;
    /**
     * Time under the finger during a drag; onDraw shows it instead of position until the drag
     * ends.
     */
    public long dragPosition;
    public boolean dragging;
    /**
     * Expansion level read by onDraw: 0 draws the thin resting bar and 1 the pressed one.
     */
    public float progress;

    public PlaybackSeekBar(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        backgroundPaint.setColor(0x40ffffff);
        progressPaint.setColor(0x73ffffff);
        bufferPaint.setColor(0xffc084fc);
        thumbPaint.setColor(0xffffffff);
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public final void animateProgress(float target) {
        // Cancelling the previous animation and starting from the current progress keeps the bar
        // from jumping when a press is released mid-animation.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(progress, target).setDuration(160);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new UpdateListener(this, 3));
        animator.start();
    }

    /** Temps correspondant à une abscisse, borné à [0, durée]. */
    public final long xToTime(float x) {
        float left = getPaddingLeft() + DrawableUtils.dpToPx(getContext(), 10f);
        float right = getTrackEnd();
        if (duration <= 0 || right <= left) return 0;
        // With left 20, right 220 and duration 60000, x 120 gives fraction 0.5 and returns 30000
        // ms; any x left of the track returns 0.
        float fraction = Math.max(0f, Math.min(1f, (x - left) / (right - left)));
        return Math.round(fraction * duration);
    }

    public final void finishSeek(long target, boolean user) {
        // Read before dragging is cleared below. The listener is skipped only for a call with user
        // true and no drag under way.
        boolean changed = dragging || !user;
        dragging = false;
        pressed = false;
        animateProgress(0f);
        invalidate();
        if (changed && listener != null) listener.onSeek(target, user);
    }

    public final float getTrackEnd() {
        // Uses the same 10 dp inset as the left end, so drawing and both conversions share one
        // span.
        return getWidth() - getPaddingRight() - DrawableUtils.dpToPx(getContext(), 10f);
    }

    public final float timeToX(long time) {
        float left = getPaddingLeft() + DrawableUtils.dpToPx(getContext(), 10f);
        float right = getTrackEnd();
        // An unknown duration pins every time to the track start. Otherwise time is clamped to the
        // track, so a buffered value past the duration draws at the end.
        if (duration <= 0) return left;
        float fraction = Math.max(0f, Math.min(1f, (float) time / duration));
        return left + fraction * (right - left);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Thickness grows from 2.5 dp at rest to 6 dp at full expansion, and the same pixel value
        // serves as bar height and corner radius. At density 2 that is 5 px to 12 px.
        float trackHeight = 2.5f + progress * 3.5f;
        float radius = trackHeight * density;
        float centerY = getHeight() / 2f;
        float left = getPaddingLeft() + DrawableUtils.dpToPx(getContext(), 10f);
        float right = getTrackEnd();
        float rectTop = centerY - radius / 2f;
        float rectBottom = centerY + radius / 2f;
        trackRect.set(left, rectTop, right, rectBottom);
        canvas.drawRoundRect(trackRect, radius, radius, backgroundPaint);
        if (duration > 0) {
            // tampon, puis position et curseur
            trackRect.set(left, rectTop, Math.max(left, timeToX(bufferedPosition)), rectBottom);
            canvas.drawRoundRect(trackRect, radius, radius, progressPaint);
            // The played span is drawn over the buffered one. While dragging it follows
            // dragPosition, so the bar tracks the finger before any seek is sent.
            float shown = timeToX(dragging ? dragPosition : position);
            trackRect.set(left, rectTop, Math.max(left, shown), rectBottom);
            canvas.drawRoundRect(trackRect, radius, radius, bufferPaint);
            // Thumb radius grows from 5.5 dp to 9 dp with progress.
            float thumbRadius = (5.5f + progress * 3.5f) * density;
            canvas.drawCircle(shown, centerY, thumbRadius, thumbPaint);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName("android.widget.SeekBar");
        if (duration > 0) {
            // The range is reported in seconds, so a 90500 ms duration becomes 90.5. The scroll
            // actions are offered only when the duration is known, matching the check in
            // performAccessibilityAction.
            info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0, duration / 1000.0f, position / 1000.0f));
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled or when the length is unknown starts no gesture state and
        // leaves the events to other views.
        if (!isEnabled() || duration <= 0) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                pressed = true;
                dragging = false;
                animateProgress(1f);
                // Claiming the down event is what makes the later move and up events arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Le glisser ne démarre qu'au-delà du seuil et surtout à l'horizontale.
                if (!dragging && Math.abs(x - downX) > touchSlop && Math.abs(x - downX) > Math.abs(y - downY)) {
                    dragging = true;
                    ViewParent parent = getParent();
                    // Once dragging starts, the parent may no longer intercept, so a scrolling
                    // container cannot take over the gesture.
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                    if (listener != null) {
                        // listener.target is cast to PlayerController here and in the tap and
                        // accessibility paths. Any other target fails at this cast.
                        PlayerController player = (PlayerController) listener.target;
                        // Runs once, when the drag starts, rather than on every move.
                        player.handler.removeCallbacks(player.hideControlsRunnable);
                        player.hideNextCard();
                    }
                }
                if (dragging) {
                    dragPosition = xToTime(x);
                    if (listener != null) {
                        float thumbX = timeToX(dragPosition);
                        PlayerController player = (PlayerController) listener.target;
                        if (player.infoText != null && player.controlsLayer != null && player.seekBarView != null) {
                            // Aperçu du temps visé, centré sur le curseur et gardé dans le conteneur.
                            long total = player.player == null ? player.durationMs
                                    : PlayerController.clampToInt(player.player.B());
                            String time = DrawableUtils.formatDuration(dragPosition);
                            player.infoText.setText(time);
                            // total falls back to durationMs when there is no player; a total of
                            // zero or less shows --:--.
                            player.timeLabel.setText(time + " / "
                                    + (total > 0 ? DrawableUtils.formatDuration(total) : "--:--"));
                            player.infoText.setVisibility(View.VISIBLE);
                            player.infoText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            int previewWidth = player.infoText.getMeasuredWidth();
                            int previewHeight = player.infoText.getMeasuredHeight();
                            int[] barLocation = new int[2];
                            int[] rootLocation = new int[2];
                            player.seekBarView.getLocationInWindow(barLocation);
                            player.controlsLayer.getLocationInWindow(rootLocation);
                            // Window offsets convert the thumb position from bar to controlsLayer
                            // coordinates, and subtracting half the preview width centres it. With
                            // the bar at 40, the layer at 0, the thumb at 100 and a width of 60,
                            // this gives 110, which is then kept at least 8 dp from either side.
                            float previewX = barLocation[0] - rootLocation[0] + thumbX - previewWidth / 2f;
                            float clampedX = Math.max(player.dp(8),
                                    Math.min(player.controlsLayer.getWidth() - previewWidth - player.dp(8), previewX));
                            player.infoText.setTranslationX(clampedX);
                            // Puts the bottom of the preview on the top edge of the bar, then
                            // moves it 2 dp lower.
                            int previewY = barLocation[1] - rootLocation[1] - previewHeight;
                            player.infoText.setTranslationY(player.dp(2) + previewY);
                        }
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragPosition = xToTime(x);
                    // Setting position here keeps the thumb at the release point instead of
                    // drawing the old position once dragging is cleared.
                    position = dragPosition;
                    finishSeek(dragPosition, false);
                    return true;
                }
                // Simple tap sur la barre : recherche directe à cet endroit.
                if (pressed && Math.abs(x - downX) <= touchSlop && Math.abs(y - downY) <= touchSlop) {
                    // Reached only when the release is within touchSlop of the down point on both
                    // axes.
                    long target = xToTime(x);
                    position = target;
                    if (listener != null) {
                        PlayerController player = (PlayerController) listener.target;
                        player.handler.removeCallbacks(player.hideControlsRunnable);
                        player.hideNextCard();
                    }
                    finishSeek(target, false);
                    return true;
                }
                // Movement beyond the slop that never became a horizontal drag ends without a
                // seek.
                dragging = false;
                pressed = false;
                animateProgress(0f);
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag reports the pre-drag position with user true, and
                    // dragPosition is discarded.
                    finishSeek(position, true);
                    return true;
                }
                dragging = false;
                pressed = false;
                animateProgress(0f);
                invalidate();
                return true;
        }
        // Other actions, such as extra pointers, are consumed without effect.
        return true;
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle args) {
        int direction = 0;
        if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD.getId()) direction = 1;
        else if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD.getId()) direction = -1;
        if (direction != 0 && duration > 0 && listener != null) {
            long step = 10000; // ms
            // Steps 10 s, clamped to the media: from 5000 ms backward gives 0, and from 58000 ms
            // forward with duration 60000 gives 60000.
            long target = Math.max(0, Math.min(duration, position + direction * step));
            position = target;
            PlayerController player = (PlayerController) listener.target;
            player.handler.removeCallbacks(player.hideControlsRunnable);
            player.hideNextCard();
            // Reports directly rather than through finishSeek, so drag state and progress are left
            // as they are.
            listener.onSeek(target, false);
            invalidate();
            return true;
        }
        // Any other action, or a step with no duration or no listener, goes to the default
        // handling.
        return super.performAccessibilityAction(action, args);
    }
}
