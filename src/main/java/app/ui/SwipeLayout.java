package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

/** Свайпы и тапы над плеером. Обрабатываем всё здесь (ACTION_DOWN→UP).
 *  Движение засчитываем только по вертикали (|dy| > 1.4·|dx|), вертикальный свайп переключает эпизоды. */
public final class SwipeLayout extends FrameLayout {
    public final PlayerController pager;
    public final android.view.GestureDetector gestureDetector;
    public final int touchSlop;

    public float downX, downY;
    public boolean dragging;
    public android.view.VelocityTracker velocityTracker;
    /** Жест начат в пределах 900 мс после перемотки на той же стороне экрана: нативный детектор его не получает. */
    public boolean fromEdge;

    public SwipeLayout(PlayerController pager, Context ctx) {
        super(ctx);
        this.pager = pager;
        this.touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
        // объявляем себя важным для a11y, чтобы получать аксессибилити-экшены
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        gestureDetector = new android.view.GestureDetector(ctx, new GestureHandler(this));
    }

    /** Пока палец на экране — отменяем авто-скрытие контролов; по UP/CANCEL перезапускаем таймер. */
    @Override public boolean dispatchTouchEvent(android.view.MotionEvent e) {
        if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) pager.handler.removeCallbacks(pager.hideControlsRunnable);
        boolean d = super.dispatchTouchEvent(e);
        switch (e.getActionMasked()) { case android.view.MotionEvent.ACTION_UP: case android.view.MotionEvent.ACTION_CANCEL: pager.scheduleHideControls(); break; }
        return d;
    }

    @Override public void onInitializeAccessibilityNodeInfo(android.view.accessibility.AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setScrollable(!pager.screenLocked);
        int idx = pager.indexOfEpisode(pager.episode);
        // Scroll actions are offered only when a neighbour exists; performAccessibilityAction
        // repeats the same bounds check.
        if (!pager.screenLocked && idx >= 0 && idx + 1 < pager.episodes.size()) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        if (!pager.screenLocked && idx > 0) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
    }

    /** Перехват вертикального свайпа; горизонтальные касания остаются детям.
     *
     *  @param e  событие касания.
     *  @return   true — мы перехватываем (свайпим плашку), иначе дети получают события.
     */
    @Override public boolean onInterceptTouchEvent(android.view.MotionEvent e) {
        // While locked or switching episodes every touch is taken here, so children never see any
        // event.
        if (pager.screenLocked || pager.slideInProgress) return true; // при блокировке или смене эпизода забираем все касания
        if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) { downX = e.getX(); downY = e.getY(); dragging = false; return false; }
        if (e.getActionMasked() == android.view.MotionEvent.ACTION_MOVE) {
            float dy = e.getY() - downY, dx = e.getX() - downX;
            // Counts as vertical only past touch slop with |dy| above 1.4·|dx|: dx=10, dy=15 gives
            // 15 > 14, so vertical.
            if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx) * 1.4f) {
                dragging = true;
                if (velocityTracker == null) velocityTracker = android.view.VelocityTracker.obtain();
                velocityTracker.addMovement(e);
                // The field is cleared before cancel() so it no longer points at the animator
                // being cancelled.
                if (pager.slideAnimator != null) { android.animation.ValueAnimator a = pager.slideAnimator; pager.slideAnimator = null; a.cancel(); }
                pager.endSpeedBoost();
                pager.hideNextCard();
                return true;
            }
        }
        return false;
    }

    @Override public boolean onTouchEvent(android.view.MotionEvent e) {
        int action = e.getActionMasked();
        if (pager.screenLocked) { // блокировка: тап по экрану показывает оверлей
            if (action == android.view.MotionEvent.ACTION_DOWN) { downX = e.getX(); downY = e.getY(); return true; }
            if (action == android.view.MotionEvent.ACTION_UP && Math.abs(e.getX() - downX) < touchSlop && Math.abs(e.getY() - downY) < touchSlop) pager.showLockOverlay();
            return true;
        }
        if (pager.slideInProgress) return true; // во время смены эпизода касания игнорируем
        android.view.GestureDetector gd = gestureDetector;
        if (action == android.view.MotionEvent.ACTION_DOWN) {
            downX = e.getX(); downY = e.getY(); dragging = false;
            // Касание в течение 900 мс после перемотки на той же стороне экрана продолжает перемотку, минуя детектор жестов.
            boolean fastSeek = android.os.SystemClock.uptimeMillis() - pager.lastSkipTapAt < 900;
            // The left half of gestureSurface means -1 and the right half (or no surface) means 1.
            // With width 1080 and downX 300 the side is -1, which must equal lastSeekDirection.
            fromEdge = fastSeek && ((pager.gestureView != null && downX < pager.gestureView.getWidth() / 2f) ? -1 : 1) == pager.lastSkipDirection;
            // A fast-seek gesture is never fed to the detector, from DOWN through UP.
            if (!fromEdge) gd.onTouchEvent(e);
            if (velocityTracker == null) velocityTracker = android.view.VelocityTracker.obtain();
            velocityTracker.addMovement(e);
            return true;
        }
        // Created lazily here too, since the DOWN may have been handled before the tracker
        // existed.
        if (velocityTracker == null) velocityTracker = android.view.VelocityTracker.obtain();
        velocityTracker.addMovement(e);
        float dy = e.getY() - downY, dx = e.getX() - downX;
        boolean vertical = Math.abs(dy) > Math.abs(dx) * 1.4f;
        // жест признан вертикальным — забираем его себе и отменяем в детекторе
        if (!dragging && action == android.view.MotionEvent.ACTION_MOVE && !pager.speedBoostActive && vertical && Math.abs(dy) > touchSlop) {
            dragging = true;
            if (pager.slideAnimator != null) { android.animation.ValueAnimator a = pager.slideAnimator; pager.slideAnimator = null; a.cancel(); }
            pager.endSpeedBoost();
            pager.hideNextCard();
            if (!fromEdge) {
                // A copied CANCEL makes the detector drop the gesture it has already seen; the
                // copy is recycled right after.
                android.view.MotionEvent c = android.view.MotionEvent.obtain(e);
                c.setAction(android.view.MotionEvent.ACTION_CANCEL);
                gd.onTouchEvent(c);
                c.recycle();
            }
        }
        if (dragging) {
            if (action == android.view.MotionEvent.ACTION_MOVE) {
                if (pager.slidingLayer != null && pager.gestureView != null) {
                    // Finger up (dy < 0) means the next episode, finger down means the previous.
                    int pendingDir = dy < 0 ? 1 : -1; // направление задаётся знаком жеста
                    // без соседнего эпизода в этом направлении — сопротивление, не больше 90 dp
                    boolean hasPlaylistAhead = pager.episodeAtOffset(pendingDir) != null && !pager.screenLocked && !pager.released;
                    // Resistance is 30% of travel, at most dp(90) px: dy=200 gives 60, and dy=400
                    // gives 120, capped at dp(90).
                    if (!hasPlaylistAhead) dy = Math.signum(dy) * Math.min(pager.dp(90), Math.abs(dy) * 0.3f);
                    // Direction 0 means no neighbour is being revealed.
                    pager.onSlide(dy, hasPlaylistAhead ? pendingDir : 0);
                    return true;
                }
            } else if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) {
                float vy = 0;
                // Velocity is in pixels per second.
                if (velocityTracker != null) { velocityTracker.computeCurrentVelocity(1000); vy = velocityTracker.getYVelocity(); }
                // CANCEL ends the swipe with zero distance and velocity and not vertical.
                if (action == android.view.MotionEvent.ACTION_UP) PlayerController.finishSwipe(pager, dy, vy, vertical); else PlayerController.finishSwipe(pager, 0, 0, false);
                dragging = false;
                // Released and nulled so the next gesture obtains a fresh tracker.
                if (velocityTracker != null) { velocityTracker.recycle(); velocityTracker = null; }
                return true;
            }
        } else {
            // Без драга: после перемотки короткий тап перематывает снова, иначе событие уходит детектору.
            if (fromEdge) {
                // Only a tap within slop repeats the seek; a longer move does nothing.
                if (action == android.view.MotionEvent.ACTION_UP && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) PlayerController.handleDoubleTap(pager, e.getX(), e.getY());
            } else {
                gd.onTouchEvent(e);
            }
            // конец касания: сбрасываем скорость и трекер
            if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) { pager.endSpeedBoost(); if (velocityTracker != null) { velocityTracker.recycle(); velocityTracker = null; } }
        }
        return true;
    }

    /** A11y-прокрутка вперёд/назад переключает эпизод. */
    @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
        // Any other action gives dir 0 and falls through to super.
        int dir = action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD ? -1 : 0;
        int idx = pager.indexOfEpisode(pager.episode);
        int target = idx + dir;
        if (dir != 0 && !pager.screenLocked && !pager.released && target >= 0 && target < pager.episodes.size()) {
            pager.switchEpisode(dir);
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    /** Клик: при блокировке — оверлей, иначе скрыть или показать контролы. */
    @Override public boolean performClick() {
        // The super call still dispatches the click to listeners and accessibility; this method
        // always returns true.
        super.performClick();
        if (!pager.screenLocked) { if (pager.controlsVisible) pager.hideControls(); else pager.showControls(); }
        else pager.showLockOverlay();
        return true;
    }
}
