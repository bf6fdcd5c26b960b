/*
 * Draws an edge badge in layers: a background clipped to a large circle, a touch halo inside the
 * same clip, then an icon and a label outside it. onDraw only reads scale, centerX and centerY, so
 * whatever changes them must invalidate the view before the change shows. When left is true, the
 * shape, icon and label sit on the right half.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

/** Badge d'overlay dessiné sur un bord de la vue : demi-disque translucide,
 *  halo de toucher, icône et libellé. Masqué par défaut. */
public final class OverlayBadgeView extends View {
    public final boolean left;
    public final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path clipPath = new Path();
    public ValueAnimator animator;
    public float scale = 1f;
    public final IconDrawable icon;
    public float centerX;
    public float centerY;
    public String label = "";

    public OverlayBadgeView(Context context, boolean left) {
        super(context);
        this.left = left;
        bgPaint.setColor(0x1fffffff);
        ringPaint.setColor(0xffffffff);
        textPaint.setColor(0xfff7f4ff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14f * context.getResources().getDisplayMetrics().density);
        textPaint.setTypeface(Typeface.create(DrawableUtils.mediumTypeface, Typeface.BOLD));
        icon = new IconDrawable(left ? 15 : 14, 0xfff7f4ff);
        setVisibility(GONE);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public final FadeOutRunnable updateListener = new FadeOutRunnable(this, 0);

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float s = w / 2f;
        if (w <= 0 || h <= 0) {
            return;
        }
        float rounded = h * 0.75f;
        // The clip circle has radius 0.75h and bulges 0.85s in from the edge. For w=200, h=400 and
        // left true: s=100, radius 300, centre 415, so its inner edge is at x=115.
        float circleCenter = left ? (w + rounded - s * 0.85f) : (-rounded + s * 0.85f);
        int save = canvas.save();
        clipPath.reset();
        clipPath.addCircle(circleCenter, h / 2f, rounded, Path.Direction.CW);
        canvas.clipPath(clipPath);
        canvas.drawRect(left ? s : 0f, 0f, left ? w : s, h, bgPaint);
        // Halo du toucher, d'autant plus visible que l'échelle est petite.
        int ringAlpha = Math.round((1f - scale) * 60f);
        // Alpha is set after the colour on every frame. Scale 1 gives alpha 0, so no halo shows;
        // scale 0.5 gives 30.
        ringPaint.setAlpha(ringAlpha);
        canvas.drawCircle(centerX, centerY, s * 0.6f * scale, ringPaint);
        canvas.restoreToCount(save);
        // Icône au-dessus du centre vertical, libellé en dessous.
        float density = getContext().getResources().getDisplayMetrics().density;
        float iconCenterX = left ? (w - s * 0.42f) : (s * 0.42f);
        float iconCenterY = h / 2f;
        float size = 30f * density;
        // The 30 dp icon square ends at the vertical centre, and the label baseline sits 22 dp
        // below it.
        icon.setBounds(Math.round(iconCenterX - size / 2f), Math.round(iconCenterY - size), Math.round(iconCenterX + size / 2f), Math.round(iconCenterY));
        icon.draw(canvas);
        canvas.drawText(label, iconCenterX, iconCenterY + 22f * density, textPaint);
    }
}
