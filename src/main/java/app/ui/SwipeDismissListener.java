/*
 * Touch handler that lets a SlidingPanel be dragged down and dismissed. It records the raw Y at
 * touch-down, moves the panel layout with the finger, and on release either dismisses the panel or
 * eases it back. A release that never became a drag becomes a click.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public final class SwipeDismissListener implements View.OnTouchListener {
  public boolean dragging;
  public final SlidingPanel sheet;
  public float startY;

  public SwipeDismissListener(SlidingPanel sheet) {
    this.sheet = sheet;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    int action = event.getActionMasked();
    SlidingPanel sheet;
    // Action codes: 0 down, 1 up, 2 move, 3 cancel. Up and cancel fall through to the settle step
    // below; other actions are consumed with no change.
    if (action != 0) {
      sheet = this.sheet;
      if (action != 1) {
        if (action == 2) {
          // Upward movement is clamped to 0, so the panel follows only downward drags.
          float offset = Math.max(0.0f, event.getRawY() - startY);
          if (offset > DrawableUtils.dpToPx(sheet.context, 6.0F)) {
            // moved far enough to count as a drag, not a tap
            dragging = true;
          }
          sheet.panelLayout.setTranslationY(offset);
          return true;
        }
        if (action != 3) {
          return true;
        }
      }
    } else {
      startY = event.getRawY();
      dragging = false;
      return true;
    }
    if (sheet.panelLayout.getTranslationY() > DrawableUtils.dpToPx(sheet.context, 90.0F)) {
      // dismiss if moved more than 90 dip
      sheet.dismiss();
    } else {
      // Short of the threshold, the panel eases back to rest over 180 ms.
      sheet.panelLayout
              .animate()
              .translationY(0.0F)
              .setDuration(180L)
              .setInterpolator(new DecelerateInterpolator())
              .start();
    }
    // a release without a drag counts as a click
    if (!dragging && event.getActionMasked() == 1) {
      view.performClick();
    }
    // Returning true for each event keeps this listener receiving the whole gesture.
    return true;
  }
}
