/*
 * Draws page indicator dots in which the dot nearest the current fractional position widens into
 * an accent-coloured pill. animateTo moves that position toward a target page with a 220 ms
 * decelerating ValueAnimator, to which UpdateListener code 1 and StateListener code 6 are
 * attached. onDraw reads only count and position, so each change to them needs a redraw to appear.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import anim.StateListener;
import anim.UpdateListener;
import net.calnorix.geny.MainActivity;

public final class PageDotsView extends View {
    public final Paint paint = new Paint(1);
    public final CatalogueView host;
    public ValueAnimator animator;
    public float position;
    public int count;
    public int target;

    public PageDotsView(CatalogueView host, MainActivity activity) {
        super(activity);
        this.host = host;
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, which keeps the dots out of the accessibility tree.
        setImportantForAccessibility(2);
    }

    public final void animateTo(int target) {
        // With the same target and no animation running, the position simply snaps to the target
        // and the view redraws.
        if (target == this.target && animator == null) {
            position = target;
            invalidate();
            return;
        }

        this.target = target;

        // Cancelling the running animator and starting the new one from the current position keeps
        // the dots from jumping mid-transition.
        if (animator != null) {
            animator.cancel();
        }

        animator = ValueAnimator.ofFloat(position, target);

        animator.setDuration(220L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new UpdateListener(this, 1));
        animator.addListener(new StateListener(6, this));
        animator.start();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Nothing is drawn for zero or one page.
        if (count > 1) {
            CatalogueView host = this.host;
            float dotSize = host.dp(6.0f);
            float activeSize = host.dp(18.0f);
            float spacing = host.dp(6.0f);
            // One full pill plus count-1 dots, each followed by spacing. With 3 pages that is
            // 2*(6+6)+18 = 42 dp. While position lies between two dots their highlights sum to 1,
            // so the row keeps this width and stays centred.
            float totalWidth = (count - 1) * (dotSize + spacing) + activeSize;
            float left = (getWidth() - totalWidth) / 2.0f;
            float centerY = getHeight() / 2.0f;

            for (int i = 0; i < count; i++) {
                // For example, position 1.25 gives dot 1 a highlight of 0.75, a width of 6+12*0.75
                // = 15 dp and the accent colour, and gives dot 2 a highlight of 0.25, 9 dp and the
                // dim colour.
                float highlight = Math.max(0.0f, 1.0f - Math.abs(position - i));
                float width = dotSize + (activeSize - dotSize) * highlight;
                int color = highlight > 0.5f ? 0xFFC084FC : 0x66F7F4FF;
                paint.setColor(color);
                float radius = dotSize / 2.0f;
                canvas.drawRoundRect(left, centerY - radius, left + width, centerY + radius, radius, radius, paint);
                left += width + spacing;
            }
        }
    }
}
