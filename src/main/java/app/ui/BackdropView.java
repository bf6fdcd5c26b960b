/*
 * Paints a fixed backdrop on every draw: a solid fill, two overlapping circles whose centres scale
 * with width and height and whose radii scale with width, then a small triangle just above the
 * centre. One paint is recoloured before each shape.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import net.calnorix.geny.MainActivity;

/** Fond décoratif : deux disques sur un aplat et un triangle de lecture au centre. */
public final class BackdropView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BackdropView(MainActivity activity) {
        super(activity);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        canvas.drawColor(0xff1e1a29);
        paint.setColor(0xff241f33);
        canvas.drawCircle(w * 0.83f, h * 0.20f, w * 0.68f, paint);
        paint.setColor(0xff2a2340);
        canvas.drawCircle(w * 0.12f, h * 0.87f, w * 0.66f, paint);
        float cx = w * 0.5f;
        float cy = h * 0.46f;
        // The triangle is sized from the shorter side. On 1080x1920, half is 129.6, so around cx
        // 540 it spans x 488.2 to 617.8.
        float half = Math.min(w, h) * 0.12f;
        paint.setColor(0xff4a3d66);
        Path path = new Path();
        path.moveTo(cx - half * 0.40f, cy - half * 0.6f);
        path.lineTo(cx + half * 0.6f, cy);
        path.lineTo(cx - half * 0.40f, cy + half * 0.6f);
        path.close();
        canvas.drawPath(path, paint);
    }
}
