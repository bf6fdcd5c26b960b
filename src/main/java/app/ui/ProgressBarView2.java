/*
 * Draws a rounded track with a gradient fill whose length follows a progress value from 0 to 1000.
 * setProgress clamps the value and stores the target, and changes animate over 500 ms, while
 * onDraw paints the track and then the fill at the current fraction. The gradient shader is built
 * lazily at draw time and dropped on resize, so it always spans the current width.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import anim.UpdateListener;
import net.calnorix.geny.MainActivity;

public final class ProgressBarView2 extends View {

    public final Paint fillPaint = new Paint(1);

    public final Paint gradientPaint = new Paint(1);

    public float progress;

    public int startColor = 0xFF8B5CF6;

    public int endColor = 0xFFC084FC;

    /**
     * A value of -1 means no target has been set yet.
     */
    public int target = -1;

    public ValueAnimator animator;

    public ProgressBarView2(MainActivity activity, int trackColor) {
        super(activity);
        fillPaint.setColor(trackColor);
        // The bar is hidden from accessibility services.
        setImportantForAccessibility(2);
    }

    public final void setProgress(int progress) {
        // Input is clamped to 0 to 1000: 1500 becomes 1000 and -5 becomes 0.
        float nextTarget = Math.max(0, Math.min(1000, progress));
        int currentTarget = (int) nextTarget;
        if (currentTarget == target) {
            return;
        }
        // The first call jumps straight to its value instead of animating up from zero.
        int initial = target < 0 ? 1 : 0;
        target = currentTarget;
        ValueAnimator oldAnimator = animator;
        if (oldAnimator != null) {
            // A running animation is cancelled so two animators never drive progress at once.
            oldAnimator.cancel();
        }
        if (initial != 0 || !ValueAnimator.areAnimatorsEnabled()) {
            this.progress = nextTarget / 1000.0F;
            invalidate();
            return;
        }
        // Animation starts from the fraction currently shown, so a retarget mid-animation
        // continues smoothly.
        animator = ValueAnimator.ofFloat(this.progress, nextTarget / 1000.0F).setDuration(500L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new UpdateListener(this, 5));
        animator.start();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2.0F;
        canvas.drawRoundRect(0.0F, 0.0F, width, height, radius, radius, fillPaint);
        if (progress <= 0.0F) {
            return;
        }
        Paint shaderPaint = gradientPaint;
        if (shaderPaint.getShader() == null) {
            shaderPaint.setShader(new LinearGradient(0.0F, 0.0F, width, 0.0F, startColor, endColor, Shader.TileMode.CLAMP));
        }
        // The fill is never narrower than the bar's height. With width 200, height 8 and progress
        // 0.01, the fill is 8 wide, not 2.
        canvas.drawRoundRect(0.0F, 0.0F, Math.max(height, width * progress), height, radius, radius, shaderPaint);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Dropping the shader makes onDraw rebuild the gradient for the new width.
        gradientPaint.setShader(null);
    }
}
