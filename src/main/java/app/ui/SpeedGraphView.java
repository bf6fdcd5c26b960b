/*
 * Draws a rolling speed chart for two sample series from RollingStats: four dashed grid lines,
 * then for each series a gradient-filled area under a stroked line, and a label showing the scale
 * maximum at the top left. Until there are at least two samples, only a waiting message is drawn.
 * Both series share one vertical scale taken from the largest sample in either array, with a floor
 * of 1000. UpdateHelper.buildChartPath maps samples into the plot box with an x-span of 59, so 60
 * samples fill the width.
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

public final class SpeedGraphView extends View {
    public final Paint paint = new Paint(1);
    public final Theme style;
    public final RollingStats stats;
    public final int downColor;
    public final int upColor;
    public boolean useBits;

    public SpeedGraphView(MainActivity activity, RollingStats stats, Theme style, int downColor, int upColor) {
        super(activity);
        this.stats = stats;
        this.style = style;
        this.downColor = downColor;
        this.upColor = upColor;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float left = style.dp(2.0f);
        float right = getWidth() - style.dp(2.0f);
        float top = style.dp(22.0f);
        float bottom = getHeight() - style.dp(6.0f);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(style.pressedColor);
        paint.setStrokeWidth(style.dp(1.0f));
        paint.setPathEffect(new DashPathEffect(new float[]{style.dp(4.0f), style.dp(4.0f)}, 0.0f));

        for (int i = 0; i < 4; i++) {
            // Dividing by 3 puts the four lines at the top, at one third, at two thirds and at the
            // bottom of the plot box.
            float y = top + (bottom - top) * i / 3.0f;
            canvas.drawLine(left, y, right, y, paint);
        }
        paint.setPathEffect(null);

        if (stats.count < 2) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(style.errorColor);
            paint.setTextSize(style.dp(13.0f));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Theme.REGULAR_TYPEFACE);
            canvas.drawText(TunnelHelper.useEnglish ? "Waiting for measurements" : "En attente de mesures", getWidth() / 2.0f, (top + bottom) / 2.0f, paint);
            return;
        }

        // The floor of 1000 keeps very low traffic from being stretched to the full height.
        double maxSpeed = 1000.0;
        for (int i = 0; i < stats.count; i++) {
            maxSpeed = Math.max(maxSpeed, Math.max(stats.samplesX[i], stats.samplesY[i]));
        }

        // Pass 1 (samplesY, upColor) draws first, so the samplesX series with its thicker 2.5 dp
        // line ends up on top.
        for (int pass = 1; pass >= 0; pass--) {
            double[] samples = pass == 0 ? stats.samplesX : stats.samplesY;
            int baseColor = pass == 0 ? downColor : upColor;
            Path path = UpdateHelper.buildChartPath(samples, stats.count, maxSpeed, left, right, top, bottom, 59.0f);
            
            Path area = new Path(path);
            // The filled area closes at the x of the last sample. For example, a count of 30
            // closes at 29/59 of the width, and a count of 100 is capped at the full width.
            float endX = left + (right - left) * Math.min(1.0f, (stats.count - 1) / 59.0f);
            area.lineTo(endX, bottom);
            area.lineTo(left, bottom);
            area.close();

            paint.setStyle(Paint.Style.FILL);
            // The fill fades from alpha 80 at the top of the plot box to 0 at the bottom.
            paint.setShader(new LinearGradient(0, top, 0, bottom, Theme.withAlpha(baseColor, 80), Theme.withAlpha(baseColor, 0), Shader.TileMode.CLAMP));
            canvas.drawPath(area, paint);
            paint.setShader(null);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(style.dp(pass == 0 ? 2.5f : 2.0f));
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(baseColor);
            canvas.drawPath(path, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.errorColor);
        paint.setTextSize(style.dp(11.0f));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Theme.REGULAR_TYPEFACE);
        // The maximum is formatted in bits or bytes according to useBits, with the matching unit
        // suffix.
        canvas.drawText(ErrorMessages.formatMegabits(maxSpeed, useBits).concat(useBits ? " Mb/s" : " MB/s"), left, style.dp(12.0f), paint);
    }
}
