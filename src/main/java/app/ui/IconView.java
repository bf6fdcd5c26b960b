/*
 * A view with two modes, fixed by its constructor. In icon mode it draws a named line-art glyph:
 * the largest square that fits inside the padding is mapped onto a 24x24 grid, and each case
 * strokes paths in grid units with round caps and joins, filling only small dots and one triangle.
 * In dot mode it draws a filled circle 3.5 dp across in the current color. While animators are
 * enabled and the view is shown, a fading ring spreads from that dot toward the view edge, and the
 * view redraws about every 33 ms.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import net.calnorix.geny.MainActivity;

/**
 * Stroked line-art icon drawn on a 24-unit grid and selected by name, or, when built with a
 * {@link Theme}, a pulsing status dot.
 */
public final class IconView extends View {
    /**
     * 0 for a named icon and 1 for the status dot; onDraw branches on this value.
     */
    public final int kind;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the icon name String in mode 0 and the Theme in mode 1, and onDraw casts it according
     * to kind.
     */
    public final Object model;
    /**
     * Read at every draw, so a change appears from the next redraw on.
     */
    public int color;

    public IconView(Context context, String name, int color) {
        super(context);
        this.kind = 0;
        this.model = name;
        this.color = color;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public IconView(MainActivity activity, Theme theme) {
        super(activity);
        this.kind = 1;
        this.model = theme;
        // Dot mode starts green; color can be reassigned later.
        this.color = 0xFF22C55E;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Strokes one open path through the given x/y pairs. */
    public void drawPolyline(Canvas canvas, float... points) {
        // Expects an even count of at least two values, and the path is left open.
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        canvas.drawPath(path, paint);
    }

    @Override public final void onDraw(Canvas c) {
        if (kind != 0) {
            int ink = color;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float dot = ((Theme) model).dp(3.5f);
            // Animation is skipped when system animations are off or the view is not shown, and
            // that also ends the redraw loop below.
            boolean animate = ValueAnimator.areAnimatorsEnabled() && isShown();
            if (animate) {
                // ring that grows from the dot and fades out over a 1.6 s cycle
                float progress = SystemClock.uptimeMillis() % 1600L / 1600f;
                paint.setStyle(Paint.Style.FILL);
                // Alpha falls linearly from 110 at the start of each cycle to 0 at its end, so at
                // progress 0.5 it is 55.
                paint.setColor(Theme.withAlpha(ink, (int) ((1f - progress) * 110f)));
                // The radius grows from the dot radius to half the shorter side. For a 40x40 view
                // with a 7 px dot, progress 0.5 gives (20-7)*0.5+7 = 13.5.
                c.drawCircle(cx, cy, (Math.min(cx, cy) - dot) * progress + dot, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ink);
            // The solid dot is drawn after the ring so it stays fully opaque on top.
            c.drawCircle(cx, cy, dot, paint);
            // Frames are requested only while animating, so a hidden view or disabled animations
            // leave a static dot.
            if (animate) postInvalidateDelayed(33L);
            return;
        }

        // State is saved so that restore at the end of the method undoes the translate and scale.
        c.save();
        // Side of the square icon area: the smaller of the padded width and the padded height.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // The square is centred in the full view rather than in the padded area, so unequal
        // padding on opposite sides does not shift the icon.
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        c.translate(left, top);
        // A 48 px square gives scale 2, so grid point (12,12) lands at the square's centre.
        float scale = size / 24f;
        c.scale(scale, scale);

        int ink = color;
        paint.setColor(ink);
        // The style is reset on every draw because several cases switch the shared paint to FILL
        // for their dots.
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is in grid units and scales with the icon: 1.8 units becomes 3.6 px at
        // scale 2.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        String name = (String) model;
        // Names not listed go to the default case. A null name throws NullPointerException, as any
        // String switch does.
        switch (name) {
            case "key" -> {
                c.drawCircle(7.5f, 16.5f, 4.5f, paint);
                c.drawLine(10.7f, 13.3f, 21f, 3f, paint);
                c.drawLine(15.5f, 8.5f, 18.5f, 11.5f, paint);
                c.drawLine(18.5f, 5.5f, 21f, 8f, paint);
            }
            case "settings" -> {
                c.drawLine(4f, 7f, 20f, 7f, paint);
                c.drawLine(4f, 17f, 20f, 17f, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                c.drawCircle(9f, 7f, 2.6f, paint);
                c.drawCircle(15f, 17f, 2.6f, paint);
            }
            case "home" -> {
                Path roof = new Path();
                roof.moveTo(3f, 10.5f); roof.lineTo(12f, 3.5f); roof.lineTo(21f, 10.5f);
                c.drawPath(roof, paint);
                Path body = new Path();
                body.moveTo(5.5f, 9f); body.lineTo(5.5f, 20f); body.lineTo(10f, 20f);
                body.lineTo(10f, 14.5f); body.lineTo(14f, 14.5f); body.lineTo(14f, 20f);
                body.lineTo(18.5f, 20f); body.lineTo(18.5f, 9f);
                c.drawPath(body, paint);
            }
            case "play" -> {
                paint.setStyle(Paint.Style.STROKE);
                c.drawRoundRect(new RectF(2.5f, 4.5f, 21.5f, 19.5f), 4f, 4f, paint);
                Path play = new Path(); play.moveTo(10f, 8.5f); play.lineTo(15.5f, 12f);
                play.lineTo(10f, 15.5f); play.close();
                // The triangle is closed and filled inside the stroked frame.
                paint.setStyle(Paint.Style.FILL); c.drawPath(play, paint);
            }
            case "network" -> {
                // Four bars of rising height stand on the shared baseline y = 20.
                c.drawLine(4f, 20f, 4f, 17f, paint); c.drawLine(9f, 20f, 9f, 13f, paint);
                c.drawLine(14f, 20f, 14f, 8f, paint); c.drawLine(19f, 20f, 19f, 3.5f, paint);
            }
            case "down" -> {
                c.drawLine(12f, 4f, 12f, 20f, paint);
                drawPolyline(c, 6f, 14f, 12f, 20f, 18f, 14f);
            }
            case "update" -> {
                c.drawCircle(12f, 12f, 9f, paint);
                c.drawLine(12f, 7f, 12f, 16f, paint);
                drawPolyline(c, 8f, 12f, 12f, 16f, 16f, 12f);
            }
            case "up" -> {
                c.drawLine(12f, 20f, 12f, 4f, paint);
                drawPolyline(c, 6f, 10f, 12f, 4f, 18f, 10f);
            }
            case "info" -> {
                c.drawCircle(12f, 12f, 9f, paint);
                c.drawLine(12f, 11f, 12f, 16.5f, paint);
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(12f, 7.8f, 1.1f, paint);
            }
            case "alert" -> {
                // Repeating the first point closes the triangle outline, because drawPolyline
                // never closes its path.
                drawPolyline(c, 12f, 3.5f, 21.5f, 19.5f, 2.5f, 19.5f, 12f, 3.5f);
                c.drawLine(12f, 9.5f, 12f, 13.5f, paint);
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(12f, 16.6f, 1.1f, paint);
            }
            case "copy" -> {
                c.drawRoundRect(new RectF(8.5f, 8.5f, 20f, 20f), 3f, 3f, paint);
                // The back sheet is an open path with cut corners, stroked as an outline only.
                Path back = new Path(); back.moveTo(15.5f, 5.5f); back.lineTo(15.5f, 5f);
                back.lineTo(14f, 3.5f); back.lineTo(5f, 3.5f); back.lineTo(3.5f, 5f);
                back.lineTo(3.5f, 14f); back.lineTo(5f, 15.5f); back.lineTo(15.5f, 15.5f);
                c.drawPath(back, paint);
            }
            case "share" -> {
                // Two pairs of opposite 90° arcs are centred on 0° and 180°, with an inner radius
                // of 5 and an outer radius of 9.
                c.drawArc(7f, 7f, 17f, 17f, -45f, 90f, false, paint);
                c.drawArc(7f, 7f, 17f, 17f, 135f, 90f, false, paint);
                c.drawArc(3f, 3f, 21f, 21f, -45f, 90f, false, paint);
                c.drawArc(3f, 3f, 21f, 21f, 135f, 90f, false, paint);
                paint.setStyle(Paint.Style.FILL); c.drawCircle(12f, 12f, 2f, paint);
            }
            case "reset" -> {
                // A 300° arc starting at -150° leaves a 60° gap centred on the left, and the
                // polyline adds a corner at the top left.
                c.drawArc(new RectF(4f, 4f, 20f, 20f), -150f, 300f, false, paint);
                drawPolyline(c, 3.5f, 3.5f, 3.5f, 9f, 9f, 9f);
            }
            case "clock" -> {
                c.drawCircle(12f, 12f, 9f, paint);
                // Hands run from the centre up to (12,7) and down-right to (15.5,14).
                drawPolyline(c, 12f, 7f, 12f, 12f, 15.5f, 14f);
            }
            case "plan" -> {
                c.drawRoundRect(new RectF(3f, 5.5f, 21f, 18.5f), 3f, 3f, paint);
                c.drawLine(3f, 10f, 21f, 10f, paint);
                c.drawLine(7f, 14.5f, 11f, 14.5f, paint);
            }
            case "chevron" -> {
                Path p = new Path(); p.moveTo(9f, 6f); p.lineTo(15f, 12f); p.lineTo(9f, 18f);
                c.drawPath(p, paint);
            }
            case "bell" -> {
                // The side polylines meet the top half-arc at (6.5,10) and (17.5,10), and the
                // lower half-arc spanning y 17 to 22 hangs below the base line.
                drawPolyline(c, 4.5f, 17.5f, 6.5f, 14.5f, 6.5f, 10f);
                c.drawArc(new RectF(6.5f, 4f, 17.5f, 15f), 180f, 180f, false, paint);
                drawPolyline(c, 17.5f, 10f, 17.5f, 14.5f, 19.5f, 17.5f, 4.5f, 17.5f);
                c.drawArc(new RectF(9.5f, 17f, 14.5f, 22f), 0f, 180f, false, paint);
            }
            case "community" -> {
                c.drawCircle(9f, 8f, 3.5f, paint);
                c.drawLine(3f, 20f, 3f, 18.5f, paint);
                c.drawArc(new RectF(3f, 13f, 15f, 24f), 180f, 180f, false, paint);
                // The second figure is smaller and offset to the right, and its head is a 220° arc
                // starting at the top.
                c.drawArc(new RectF(14f, 4.5f, 20f, 10.5f), -90f, 220f, false, paint);
                c.drawLine(21f, 20f, 21f, 18.5f, paint);
                c.drawArc(new RectF(16f, 13.5f, 22f, 23.5f), 200f, 120f, false, paint);
            }
            case "language" -> {
                c.drawCircle(12f, 12f, 9f, paint);
                // An oval 8 units wide and a horizontal diameter are drawn inside the circle of
                // radius 9.
                c.drawOval(new RectF(8f, 3f, 16f, 21f), paint);
                c.drawLine(3f, 12f, 21f, 12f, paint);
            }
            case "shield" -> {
                drawPolyline(c, 12f, 2.5f, 20f, 5.5f, 19.5f, 13f, 16.5f, 18.5f, 12f, 21.5f,
                        7.5f, 18.5f, 4.5f, 13f, 4f, 5.5f, 12f, 2.5f);
                drawPolyline(c, 8.5f, 12f, 11f, 14.5f, 15.5f, 9.5f);
            }
            case "sun" -> {
                c.drawCircle(12f, 12f, 4f, paint);
                // Eight rays at 45° steps run from radius 7.5 to radius 10. For example, i = 2
                // gives the ray pointing straight down from (12,19.5) to (12,22).
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI * i / 4d;
                    c.drawLine(12f + (float) Math.cos(a) * 7.5f, 12f + (float) Math.sin(a) * 7.5f,
                            12f + (float) Math.cos(a) * 10f,     12f + (float) Math.sin(a) * 10f, paint);
                }
            }
            case "sparkle" -> {
                // The polyline alternates tips 9 units from the centre with inner points 1.8 units
                // off each axis, and ends on its start point to close the shape.
                drawPolyline(c, 12f, 3f, 13.8f, 10.2f, 21f, 12f, 13.8f, 13.8f, 12f, 21f,
                        10.2f, 13.8f, 3f, 12f, 10.2f, 10.2f, 12f, 3f);
            }
            case "activity" -> {
                // An open pulse line runs across the grid from x = 2 to x = 22.
                Path pulse = new Path(); pulse.moveTo(2f, 13f); pulse.lineTo(6f, 13f);
                pulse.lineTo(9f, 5f); pulse.lineTo(14f, 20f); pulse.lineTo(17f, 11f);
                pulse.lineTo(22f, 11f); c.drawPath(pulse, paint);
            }
            default -> {
                c.drawCircle(12f, 12f, 9f, paint);
                // The name "check" draws a tick inside the circle. Every other unknown name gets
                // an arc, a short stroke and a dot instead.
                if (name.equals("check")) {
                    drawPolyline(c, 7.5f, 12f, 10.8f, 15.3f, 16.5f, 9f);
                } else {
                    c.drawArc(new RectF(9f, 6f, 15f, 12f), 180f, 230f, false, paint);
                    c.drawLine(13f, 12f, 12f, 14f, paint);
                    paint.setStyle(Paint.Style.FILL); c.drawCircle(12f, 17.6f, .95f, paint);
                }
            }
        }
        c.restore();
    }
}
