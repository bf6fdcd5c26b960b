/*
 * Frame layout whose height is derived from the width it is offered. The width spec passes through
 * unchanged and the height becomes exactly width*3/2, so 200 px wide gives 300 px tall.
 */
package app.ui;

import android.content.Context;
import android.widget.FrameLayout;

/** A poster frame: as wide as its column, and half as tall again (2:3 portrait). */
public final class CardFrameLayout extends FrameLayout {
    public CardFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width * 3 / 2, MeasureSpec.EXACTLY));
    }
}
