/*
 * Three evenly spaced stops, two clear and one dark, keep the upper half clear and darken only the
 * lower half; accessibility skips the view since it has nothing to read.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/** Darkens the lower part of a poster so the badges and texts laid over it stay readable. */
public final class GradientOverlayView extends View {
    public GradientOverlayView(Context context) {
        super(context);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0x00000000, 0xB3000000}));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
}
