/*
 * Scroll view for a SlidingPanel whose height is capped from the panel's container, so content can
 * grow up to the cap and scrolls past it.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public final class FillScrollView extends ScrollView {
  public final SlidingPanel owner;

  public FillScrollView(SlidingPanel owner, Context context) {
    super(context);
    this.owner = owner;
  }

  // at most 72% of the container height, but never less than 200 dip
  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    SlidingPanel owner = this.owner;
    // Integer.MIN_VALUE is MeasureSpec.AT_MOST and replaces the parent's height spec; a 1000 px
    // container gives 720 px unless 200 dip is more.
    super.onMeasure(
        widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
        Math.max(DrawableUtils.dpToPx(owner.context, 200.0F), Math.round((float)owner.container.getHeight() * 0.72F)),
        Integer.MIN_VALUE));
  }
}
