/*
 * Deferred work on a SlidingPanel, chosen by mode. Mode 0 removes a hidden panel's scrim and
 * layout from the container and empties the scroll content. Other modes send an accessibility
 * event from the panel layout, but only while it is visible.
 */
package app.ui;

import android.view.ViewGroup;

public final class ViewCleanupTask implements Runnable {
  public final int mode;
  public final SlidingPanel holder;

  public ViewCleanupTask(SlidingPanel holder, int mode) {
    this.mode = mode;
    this.holder = holder;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        SlidingPanel owner = holder;
        Object tag = owner.container;
        // Visibility is checked again when the task runs, so a panel reopened in the meantime is
        // kept.
        if (owner.visible) return;
        if (owner.scrim != null) {
          ViewGroup panel = (ViewGroup) tag;
          panel.removeView(owner.scrim);
          panel.removeView(owner.panelLayout);
          owner.contentScroll.removeAllViews();
          return;
        }
        return;

      default:
        if (holder.visible) holder.panelLayout.sendAccessibilityEvent(8);
        return;
    }
  }
}
