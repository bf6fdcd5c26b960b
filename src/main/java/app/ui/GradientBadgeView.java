/*
 * Draws a rounded badge. A violet-to-lilac diagonal gradient fills the whole view, then a white
 * rounded rectangle inset by 1.5 dp covers all but a thin frame. An icon, when present, is scaled
 * into a centred square that is 80% of the shorter side.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import net.calnorix.geny.MainActivity;

/** Badge with a gradient frame around a white face and an optional centred bitmap. */
public final class GradientBadgeView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Bitmap icon;
    public final Theme style;

    public GradientBadgeView(MainActivity activity, Bitmap icon, Theme style) {
        super(activity);
        this.icon = icon;
        this.style = style;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override public final void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        float radius = style.dp(12);
        // The gradient is rebuilt on every draw from the current size, so it always runs from
        // corner to corner.
        paint.setShader(new LinearGradient(0, 0, width, height, 0xFF8B5CF6, 0xFFC084FC, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(0, 0, width, height, radius, radius, paint);
        paint.setShader(null);
        float inset = style.dp(1.5f);
        paint.setColor(Color.WHITE);
        // The inner radius shrinks by the inset so the frame keeps an even width around the
        // corners.
        canvas.drawRoundRect(inset, inset, width - inset, height - inset, radius - inset, radius - inset, paint);
        if (icon == null) return;
        // For a 100x60 view the square is 48 wide and spans (26,6) to (74,54).
        float icon = Math.min(width, height) * .80f;
        float left = (width - icon) / 2, top = (height - icon) / 2;
        canvas.drawBitmap(this.icon, null, new RectF(left, top, (width + icon) / 2, (height + icon) / 2), paint);
    }
}
