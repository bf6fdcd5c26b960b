/*
 * Custom view that draws a faint full circle, then a rounded coloured arc starting at the top. The
 * label is drawn centred horizontally and vertically.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/** Circular progress ring with a centered label. */
public final class ProgressRing2 extends View {
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    /**
     * Drawn as progress × 360 degrees, so 0.25 sweeps a quarter circle and the default of 1 draws
     * a full ring.
     */
    public float progress = 1f;
    public String label = "";

    public ProgressRing2(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE); trackPaint.setStrokeWidth(3 * density); trackPaint.setColor(0x33FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE); progressPaint.setStrokeWidth(3 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND); progressPaint.setColor(0xFFC084FC);
        textPaint.setColor(0xFFF7F4FF); textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(15 * density); textPaint.setTypeface(Typeface.create(DrawableUtils.mediumTypeface, Typeface.BOLD));
    }

    @Override public final void onDraw(Canvas canvas) {
        float inset = progressPaint.getStrokeWidth();
        // The stroke is centred on the oval's edge, so insetting by the full stroke width keeps
        // all of it inside the view.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, trackPaint);
        // -90° starts the arc at 12 o'clock, and a positive sweep runs clockwise.
        canvas.drawArc(bounds, -90f, progress * 360f, false, progressPaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs. For
        // example, with ascent -14 and descent 4, the baseline sits 5px below the centre.
        float baseline = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(label, getWidth() / 2f, baseline, textPaint);
    }
}
