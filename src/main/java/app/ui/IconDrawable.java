/*
 * Draws one of 24 line icons, chosen by an integer type, from a 24x24 grid scaled into the largest
 * centered square of the bounds. The constructor fixes the color and type and sets up a
 * round-capped stroke paint and a fill paint. draw() saves the canvas, maps the grid, resets the
 * stroke width and runs the case for the type. Those cases reuse scratch Path and RectF objects
 * and call drawLine, drawPolyline, drawRoundRect and drawTriangle, which reach the canvas through
 * a field set only while draw() runs. Any other type value draws nothing. Alpha and color filter
 * apply to both paints.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public final class IconDrawable extends Drawable {
    public static final Typeface boldTypeface = Typeface.create("sans-serif-medium", Typeface.BOLD);
    /**
     * color keeps its own alpha byte, which updateAlpha combines with the drawable-level alpha
     * field.
     */
    public final int color, iconType;

    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path iconPath = new Path();
    public  final RectF rect = new RectF();
    public final RectF arcRect = new RectF(8f, 4f, 16f, 12f);
    public int alpha = 255;
    public final Path linePath = new Path();

    /**
     * Set at the start of draw() and cleared at its end, so the drawing helpers work only while
     * draw() is running.
     */
    public Canvas canvas;

    public IconDrawable(int type, int iconColor) {
        iconType = type; strokePaint.setStyle(Style.STROKE);
        strokePaint.setStrokeCap(Cap.ROUND); strokePaint.setStrokeJoin(Join.ROUND);
        fillPaint.setStyle(Style.FILL); fillPaint.setStrokeJoin(Join.ROUND);
        color = iconColor; strokePaint.setColor(iconColor); fillPaint.setColor(iconColor);
        updateAlpha(); invalidateSelf();
    }

    /**
     * Scales the color's own alpha by the drawable alpha. For example, color 0x80FFFFFF with alpha
     * 128 gives round(128*128/255f) = 64 on both paints.
     */
    public final void updateAlpha() {
        final int alphaMask = color >>> 24;
        final int effectiveAlpha = Math.round(alphaMask * alpha / 255f);
        strokePaint.setAlpha(effectiveAlpha); fillPaint.setAlpha(effectiveAlpha);
    }

    /**
     * Stroked rectangle with a corner radius of 2.2 grid units; it uses the shared rect and the
     * current stroke width.
     */
    public final void drawRoundRect(float l, float t, float r, float b) {
        final RectF r0 = rect; r0.set(l, t, r, b);
        canvas.drawRoundRect(r0, 2.2f, 2.2f, strokePaint);
    }

    public final void drawLine(float x0, float y0, float x1, float y1) {
        final Path path = linePath; path.reset();
        path.moveTo(x0, y0); path.lineTo(x1, y1);
        canvas.drawPath(path, strokePaint);
    }

    /**
     * Takes x,y pairs: the first pair starts the path and each later complete pair adds a segment,
     * so a trailing odd value is ignored. It needs at least two values.
     */
    public final void drawPolyline(float... points) {
        final Path path = linePath; path.reset();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i + 1 < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        canvas.drawPath(path, strokePaint);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // Fits the largest square into the bounds and centers it. Bounds of 48x32 give size 32, an
        // offset of 8 horizontally and 0 vertically, and a scale of 32/24, about 1.33.
        final float size = Math.min(bounds.width(), bounds.height());
        // Empty bounds draw nothing and leave the canvas field unset.
        if (size <= 0f) return;
        this.canvas = canvas; final int save = canvas.save();
        canvas.translate(bounds.left + (bounds.width() - size) / 2f, bounds.top + (bounds.height() - size) / 2f);
        final float scale = size / 24f; canvas.scale(scale, scale);
        // Several cases change the stroke width, so it is reset on every draw to the default of 2
        // grid units.
        final Paint stroke = strokePaint; stroke.setStrokeWidth(2f);
        // iconPath is shared between draws, so it is reset before any case appends to it.
        final Path p = iconPath; p.reset();
        final int type = iconType; final RectF r = rect; final Paint fill = fillPaint;
        // Icons are drawn on a 24x24 grid
        switch (type) {
            case 0: drawLine(15f, 5f, 8f, 12f); drawLine(8f, 12f, 15f, 19f); break; // left chevron
            case 1: drawLine(6f, 6f, 18f, 18f); drawLine(18f, 6f, 6f, 18f); break; // close
            case 2: // play
                p.moveTo(7.5f, 4.5f); p.lineTo(19.5f, 12f); p.lineTo(7.5f, 19.5f); p.close();
                // A thin stroke over the fill softens the triangle's corners. The style goes back
                // to FILL afterwards because other cases expect plain fill.
                fill.setStyle(Style.FILL_AND_STROKE); fill.setStrokeWidth(1.6f);
                canvas.drawPath(p, fill); fill.setStyle(Style.FILL); break;
            case 3: // pause
                r.set(6f, 4.5f, 10f, 19.5f); this.canvas.drawRoundRect(r, 1.2f, 1.2f, fill);
                r.set(14f, 4.5f, 18f, 19.5f); this.canvas.drawRoundRect(r, 1.2f, 1.2f, fill); break;
            case 4: // settings gear
                canvas.drawCircle(12f, 12f, 3f, stroke); canvas.drawCircle(12f, 12f, 6.6f, stroke);
                // Eight spokes at 45-degree steps run from the outer ring at radius 6.6 out to
                // radius 9.4. Index 2 (90 degrees) goes from (12, 18.6) to (12, 21.4).
                for (int index = 0; index < 8; index++) {
                    final double angle = index * Math.PI / 4f;
                    drawLine(12f + (float) Math.cos(angle) * 6.6f, 12f + (float) Math.sin(angle) * 6.6f,
                            12f + (float) Math.cos(angle) * 9.4f, 12f + (float) Math.sin(angle) * 9.4f);
                }
                break;
            case 5: // grid of four squares
                stroke.setStrokeWidth(1.8f); drawRoundRect(4f, 4f, 10.5f, 10.5f);
                drawRoundRect(13.5f, 4f, 20f, 10.5f); drawRoundRect(4f, 13.5f, 10.5f, 20f);
                drawRoundRect(13.5f, 13.5f, 20f, 20f); break;
            case 6: // gauge
                r.set(4f, 6f, 20f, 22f); canvas.drawArc(r, 165f, 210f, false, stroke);
                drawLine(12f, 14f, 16.5f, 9.5f); canvas.drawCircle(12f, 14f, 1.4f, fill); break;
            case 7: // HD badge
                stroke.setStrokeWidth(1.8f); drawRoundRect(2.5f, 5.5f, 21.5f, 18.5f);
                // Text size, alignment and typeface stay set on fillPaint after this case; the
                // other fill uses draw shapes, which these settings do not affect.
                fill.setTextSize(8.2f); fill.setTextAlign(Paint.Align.CENTER); fill.setTypeface(boldTypeface);
                this.canvas.drawText("HD", 12f, 15.3f, fill); break;
            case 8: // subtitles
                stroke.setStrokeWidth(1.8f); drawRoundRect(2.5f, 5f, 21.5f, 19f);
                drawLine(6f, 11.5f, 9.5f, 11.5f); drawLine(12f, 11.5f, 18f, 11.5f);
                drawLine(6f, 15f, 14f, 15f); drawLine(16.5f, 15f, 18f, 15f); break;
            case 9: case 10: // closed / open padlock
                stroke.setStrokeWidth(1.9f); r.set(5f, 10.5f, 19f, 20.5f);
                // arcRect is the shackle's circle, centered at (12, 8) with radius 4.
                canvas.drawRoundRect(r, 2.5f, 2.5f, stroke); final RectF arc = arcRect;
                if (type == 9) {
                    // Closed shackle: up the left post, then a 180-degree arc over the top to (16,
                    // 8), then down to the body.
                    p.moveTo(8f, 10.5f); p.lineTo(8f, 8f); p.arcTo(arc, 180f, 180f);
                    p.lineTo(16f, 10.5f);
                } else {
                    // Open shackle: the arc sweeps only 150 degrees and stops near (15.5, 6),
                    // which leaves the right side lifted.
                    p.moveTo(8f, 10.5f); p.lineTo(8f, 8f); p.arcTo(arc, 180f, 150f);
                }
                canvas.drawPath(p, stroke); canvas.drawCircle(12f, 15.5f, 1.3f, fill); break;
            case 11: // enter fullscreen
                drawPolyline(4f, 9f, 4f, 4f, 9f, 4f); drawPolyline(15f, 4f, 20f, 4f, 20f, 9f);
                drawPolyline(20f, 15f, 20f, 20f, 15f, 20f); drawPolyline(9f, 20f, 4f, 20f, 4f, 15f);
                break;
            case 12: // exit fullscreen
                drawPolyline(4f, 9f, 9f, 9f, 9f, 4f); drawPolyline(15f, 4f, 15f, 9f, 20f, 9f);
                drawPolyline(20f, 15f, 15f, 15f, 15f, 20f); drawPolyline(9f, 20f, 9f, 15f, 4f, 15f);
                break;
            case 13: // replay
                // A 300-degree arc starting at -150 degrees leaves a 60-degree gap on the left,
                // and the arrowhead is stroked there as an open path.
                r.set(4.5f, 4.5f, 19.5f, 19.5f); canvas.drawArc(r, -150f, 300f, false, stroke);
                p.moveTo(3.2f, 4.2f); p.lineTo(5.6f, 8.6f); p.lineTo(10.2f, 6.6f);
                canvas.drawPath(p, stroke); break;
            case 14: // rewind
                // Each triangle's middle vertex sits on y = 12, so only its x is passed.
                drawTriangle(12f, 6f, 3.5f, 12f, 18f); drawTriangle(20.5f, 6f, 12f, 20.5f, 18f); break;
            case 15: // fast forward
                drawTriangle(3.5f, 6f, 12f, 3.5f, 18f); drawTriangle(12f, 6f, 20.5f, 12f, 18f); break;
            case 16: // skip to next
                drawTriangle(5f, 5f, 15.5f, 5f, 19f);
                r.set(16.5f, 5f, 19f, 19f); this.canvas.drawRoundRect(r, 1f, 1f, fill); break;
            case 17: // check mark
                stroke.setStrokeWidth(2.4f); drawPolyline(5f, 12.5f, 10f, 17.5f, 19f, 7f); break;
            case 18: case 19: { // volume on / muted
                p.moveTo(3.5f, 9f); p.lineTo(7.5f, 9f); p.lineTo(12.5f, 4.8f); p.lineTo(12.5f, 19.2f);
                p.lineTo(7.5f, 15f); p.lineTo(3.5f, 15f); p.close(); canvas.drawPath(p, fill);
                // Volume on adds a 100-degree arc centered on the right; muted draws a cross in
                // the same place.
                if (type == 18) { r.set(10f, 7.5f, 19f, 16.5f); canvas.drawArc(r, -50f, 100f, false, stroke); }
                else { drawLine(15.5f, 9.5f, 20.5f, 14.5f); drawLine(20.5f, 9.5f, 15.5f, 14.5f); }
                break;
            }
            case 20: // error
                canvas.drawCircle(12f, 12f, 9f, stroke); drawLine(12f, 7.5f, 12f, 13f);
                canvas.drawCircle(12f, 16.4f, 1.3f, fill); break;
            case 21: // right chevron
                drawLine(9f, 5f, 16f, 12f); drawLine(16f, 12f, 9f, 19f); break;
            case 22: // timer
                canvas.drawCircle(12f, 13f, 7.5f, stroke); drawLine(12f, 13f, 12f, 9f);
                drawLine(9.5f, 3f, 14.5f, 3f); break;
            case 23: // sun
                canvas.drawCircle(12f, 12f, 4f, stroke);
                // Eight rays at 45-degree steps run from radius 6.8 to radius 9 around the
                // radius-4 disc.
                for (int index = 0; index < 8; index++) {
                    final double angle = index * Math.PI / 4f;
                    drawLine(12f + (float) Math.cos(angle) * 6.8f, 12f + (float) Math.sin(angle) * 6.8f,
                            12f + (float) Math.cos(angle) * 9f, 12f + (float) Math.sin(angle) * 9f);
                } break;
        }
        // Undoes the translation and scale and drops the canvas reference, so later helper calls
        // outside draw() have no canvas.
        canvas.restoreToCount(save); this.canvas = null;
    }

    /**
     * Filled triangle with softened corners whose middle vertex has a fixed y of 12, the grid's
     * midline. It shares linePath with the line helpers and restores the FILL style afterwards.
     */
    public final void drawTriangle(float x0, float y0, float x1, float x2, float y2) {
        final Path path = linePath; path.reset();
        path.moveTo(x0, y0); path.lineTo(x1, 12f); path.lineTo(x2, y2); path.close();
        fillPaint.setStyle(Style.FILL_AND_STROKE); fillPaint.setStrokeWidth(1.2f);
        canvas.drawPath(path, fillPaint); fillPaint.setStyle(Style.FILL);
    }

    /**
     * Reported as translucent because the icon covers only part of its bounds and its color may
     * carry partial alpha.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * Stores the drawable alpha and recomputes the alpha of both paints.
     */
    @Override public void setAlpha(int value) { alpha = value; updateAlpha(); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { strokePaint.setColorFilter(filter); fillPaint.setColorFilter(filter); invalidateSelf(); }
}
