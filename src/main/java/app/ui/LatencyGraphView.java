/*
 * Draws a small line chart of one RollingStats series, samplesY when secondary and samplesX
 * otherwise, with a fading gradient fill under the line. With fewer than two samples it draws a
 * faded dashed baseline instead. All drawing keeps a 2dp inset from the edges.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import net.calnorix.geny.MainActivity;

public final class LatencyGraphView extends View {
    public final RollingStats series;
    public final boolean secondary;
    public final int color;
    public final Theme theme;
    public final Paint strokePaint = new Paint(1);
    public final Paint fillPaint = new Paint(1);
    public LatencyGraphView(MainActivity activity, RollingStats series, boolean secondary, int color, Theme theme) {
        super(activity);
        this.series = series;
        this.secondary = secondary;
        this.color = color;
        this.theme = theme;
        // Hidden from accessibility, so screen readers skip this decorative chart.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(theme.dp(2f));
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(color);
    }
    @Override public final void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        float inset = theme.dp(2f);
        int count = series.count;
        // Not enough samples yet: draw a dashed baseline.
        if (count < 2) {
            // The dash effect and faded color are set only for the baseline and restored right
            // after, because strokePaint is also used for the normal line.
            strokePaint.setPathEffect(new DashPathEffect(new float[] { theme.dp(3f), theme.dp(4f) }, 0));
            strokePaint.setColor(Theme.withAlpha(color, 90));
            canvas.drawLine(inset, height - inset, width - inset, height - inset, strokePaint);
            strokePaint.setPathEffect(null);
            strokePaint.setColor(color);
            return;
        }
        double[] values = secondary ? series.samplesY : series.samplesX;
        // The scale top is at least 1000, so small values stay low instead of filling the height;
        // samples 200 and 400 keep 1000, while a 1500 sample raises it to 1500.
        double maxValue = 1000; for (int index = 0; index < count; index++) maxValue = Math.max(maxValue, values[index]);
        Path line = UpdateHelper.buildChartPath(values, count, maxValue, inset, width - inset, inset, height - inset, count - 1);
        // The fill copies the line, runs down to the bottom edge right then left, and closes, so
        // the gradient covers the area under the curve.
        Path fill = new Path(line); fill.lineTo(width - inset, height); fill.lineTo(inset, height); fill.close();
        // A new gradient is made on each draw, from alpha 90 at the top to transparent at the
        // bottom; the fill is drawn first so the line sits on top.
        fillPaint.setShader(new LinearGradient(0, 0, 0, height, Theme.withAlpha(color, 90), Theme.withAlpha(color, 0), Shader.TileMode.CLAMP));
        canvas.drawPath(fill, fillPaint); canvas.drawPath(line, strokePaint);
    }
}
