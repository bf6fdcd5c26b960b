/*
 * A placeholder view that draws a rounded rectangle in the theme's divider color and sweeps a
 * translucent highlight gradient across it. It asks for another frame on each draw while shown, so
 * the sweep keeps moving.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import net.calnorix.geny.MainActivity;

public final class ShimmerView2 extends View {
    public final float radius;
    public final int shimmerColor;
    public final Paint fillPaint = new Paint(1);
    public final Paint shimmerPaint = new Paint(1);
    public final Matrix shimmerMatrix = new Matrix();
    public LinearGradient gradient;
    public ShimmerView2(MainActivity activity, Theme theme) {
        super(activity); radius = theme.dp(8f); fillPaint.setColor(theme.dividerColor);
        // The highlight is fainter on dark themes, alpha 0x18 against 0x80.
        shimmerColor = theme.dark ? 0x18ffffff : 0x80ffffff;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    @Override public final void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        canvas.drawRoundRect(0, 0, width, height, radius, radius, fillPaint);
        // The gradient is built lazily from the current width, since it spans half of it;
        // onSizeChanged clears it so the next draw rebuilds it.
        if (gradient == null) {
            // Both ends use the highlight color with alpha zero, so the band fades out on each
            // side.
            gradient = new LinearGradient(0, 0, width / 2f, 0, new int[] {
                shimmerColor & 0x00ffffff, shimmerColor, shimmerColor & 0x00ffffff
            }, null, Shader.TileMode.CLAMP);
            shimmerPaint.setShader(gradient);
        }
        // Sweep the highlight across the view every 1.4 seconds.
        float t = SystemClock.uptimeMillis() % 1400 / 1400f;
        // The band starts half a width left of the view and moves 1.5 widths per cycle; at t = 0.5
        // on a 200px view it is shifted by 50px.
        shimmerMatrix.setTranslate(-width / 2f + t * width * 1.5f, 0);
        gradient.setLocalMatrix(shimmerMatrix);
        canvas.drawRoundRect(0, 0, width, height, radius, radius, shimmerPaint);
        // Redraws continue only while the view is shown and system animations are enabled, so the
        // loop stops otherwise.
        if (isShown() && ValueAnimator.areAnimatorsEnabled()) postInvalidateOnAnimation();
    }
    @Override public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { gradient = null; }
}
