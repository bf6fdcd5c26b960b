/*
 * Placeholder block drawn on each frame. A dark rounded fill is overlaid with a faint white band a
 * third of the screen width wide, which sweeps across the screen every 1.4 s. The band position is
 * computed in window coordinates, so neighbouring placeholders share one continuous sweep. New
 * frames are requested while the view is shown and its CatalogueView is not released.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import net.calnorix.geny.MainActivity;

/** Loading placeholder block with a moving highlight sized from the screen width. */
public final class ShimmerView extends View {
    public LinearGradient gradient;
    public int lastWidth;
    public final CatalogueView host;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Matrix matrix = new Matrix();
    public final RectF bounds = new RectF();
    public final float radius;

    public ShimmerView(CatalogueView host, MainActivity activity, int radiusDp) {
        super(activity);
        this.host = host;
        this.radius = host.dp(radiusDp);
        fillPaint.setColor(0xFF1E1A29);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override public final void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        bounds.set(0, 0, width, height);
        canvas.drawRoundRect(bounds, radius, radius, fillPaint);
        // A floor of 240 dp keeps the band from shrinking when screenWidth reports less than that.
        int screenWidth = Math.max(host.dp(240f), host.screenWidth());
        // The gradient is rebuilt only when the effective width changes. Otherwise the same
        // gradient is moved through its local matrix.
        if (gradient == null || lastWidth != screenWidth) {
            lastWidth = screenWidth;
            gradient = new LinearGradient(0, 0, screenWidth / 3f, 0,
                    new int[] {0x00FFFFFF, 0x14FFFFFF, 0x00FFFFFF},
                    null, Shader.TileMode.CLAMP);
            shaderPaint.setShader(gradient);
        }
        int[] location = new int[2];
        getLocationInWindow(location); // offset by window position so the highlight lines up across views
        float progress = (SystemClock.uptimeMillis() % 1400) / 1400f;
        // At a width of 900 the 300-wide band moves from x -300 to x 900 in window space. At
        // progress 0.5 it sits at 300, minus this view's window x.
        float x = -screenWidth / 3f + (screenWidth + screenWidth / 3f) * progress - location[0];
        matrix.setTranslate(x, 0);
        gradient.setLocalMatrix(matrix);
        canvas.drawRoundRect(bounds, radius, radius, shaderPaint);
        // Frame requests stop when the view is hidden or the host is released, and
        // onVisibilityChanged starts drawing again once it is visible.
        if (isShown() && !host.released) postInvalidateOnAnimation();
    }

    @Override public final void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (visibility == VISIBLE) invalidate();
    }
}
