/*
 * Custom view that draws a horizontal progress bar: a full-width track plus a filled part sized by
 * a progress value from 0 to 1. The context constructor gives square-edged bars in fixed colors.
 * The activity constructor gives anti-aliased rounded bars in the caller's colors and hides the
 * view from accessibility.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import net.calnorix.geny.MainActivity;

public final class ProgressBarView extends View {
    public final Paint trackPaint;
    public final Paint progressPaint;
    public final int mode;

    public float progress;

    public ProgressBarView(Context context) {
        super(context);
        this.mode = 1;
        trackPaint = new Paint();
        progressPaint = new Paint();
        trackPaint.setColor(0x33ffffff);
        progressPaint.setColor(0xffc084fc);
    }

    public ProgressBarView(MainActivity activity, int trackColor, int progressColor) {
        super(activity);
        this.mode = 0;
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(trackColor);
        progressPaint.setColor(progressColor);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setProgress(float value) {
        // Values are clamped to 0..1, and the view redraws only when the clamped value changes.
        // For example, 1.5 followed by 2.0 both clamp to 1, so only the first call invalidates.
        float clamped = Math.max(0f, Math.min(1f, value));
        if (clamped != progress) {
            progress = clamped;
            invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        switch (mode) {
            case 0: {
                final float height = getHeight();
                final float radius = height / 2f;
                canvas.drawRoundRect(0, 0, getWidth(), height, radius, radius, trackPaint);
                if (progress > 0f) {
                    // The filled width never drops below the height, so small progress still draws
                    // a full rounded pill. With width 300, height 8 and progress 0.02, the fill is
                    // 8 px wide instead of 6.
                    canvas.drawRoundRect(0, 0, Math.max(height, getWidth() * progress), height, radius, radius, progressPaint);
                }
                return;
            }
            default:
                canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
                canvas.drawRect(0, 0, getWidth() * progress, getHeight(), progressPaint);
        }
    }
}
