/*
 * Draws a circular indicator from the fraction field. The ring's color blends from the theme's
 * error color to a fixed color as fraction goes from 0 to 1, and a filled dot grows with fraction.
 * The constructor sets fraction to 0 or 1 from on and hides the view from accessibility services.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import net.calnorix.geny.MainActivity;

// Circular indicator: an outlined ring whose color and inner filled dot follow the fraction
public final class ProgressRing extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Theme style;
    public boolean checked;
    public float fraction;

    public ProgressRing(MainActivity activity, Theme style, boolean on) {
        super(activity);
        this.style = style;
        checked = on;
        fraction = on ? 1f : 0f;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is inset by 1.5dp so the 2dp stroke, which is centered on the path, stays
        // inside the view.
        float radius = Math.min(cx, cy) - style.dp(1.5f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(style.dp(2f));
        paint.setColor(UpdateHelper.interpolateColor(fraction, style.errorColor, -7643914));
        canvas.drawCircle(cx, cy, radius, paint);
        if (fraction > 0f) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-7643914);
            // The dot radius is 55% of the ring radius scaled by fraction; for example, radius 20
            // with fraction 0.5 gives 5.5.
            canvas.drawCircle(cx, cy, radius * 0.55f * fraction, paint);
        }
    }
}
