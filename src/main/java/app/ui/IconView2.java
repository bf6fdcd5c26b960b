/*
 * Custom view that draws one small icon chosen by name, in a colour fixed at construction, on a 24
 * by 24 unit grid scaled to the view's size. onDraw maps the name to an index, then draws lines,
 * circles, arcs and paths for that index. The Paint, Path and RectF fields are reused by every
 * draw and reset each time.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import net.calnorix.geny.MainActivity;

public final class IconView2 extends View {
  public final Path path = new Path();
  public final String iconName;
  /**
   * Scratch rectangle for the film frame and the retry arc, reused to avoid allocating in onDraw.
   */
  public final RectF bounds = new RectF();
  public final int color;

  // 1 = Paint.ANTI_ALIAS_FLAG
  public final Paint paint = new Paint(1);

  public IconView2(MainActivity activity, String iconName, int color) {
    super(activity);
    this.iconName = iconName;
    this.color = color;
    // 2 = IMPORTANT_FOR_ACCESSIBILITY_NO
    setImportantForAccessibility(2);
  }

  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // save and restore keep the grid scale from carrying over to whatever the canvas draws after
    // this view.
    canvas.save();
    // icons are drawn on a 24x24 grid
    canvas.scale((float)getWidth() / 24.0F, (float)getHeight() / 24.0F);
    int color = this.color;
    Paint paint = this.paint;
    // All paint settings are set again on every draw, because some icons change style or width and
    // those changes would otherwise carry into the next draw.
    paint.setColor(color);
    paint.setStrokeWidth(2.0F);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStyle(Paint.Style.STROKE);
    Path path = this.path;
    // Reset so segments from the last draw do not build up in the shared path.
    path.reset();
    String iconName = this.iconName;
    
    int index = -1;
    
    // Unknown names map to -1 and fall to the default case.
    switch (iconName) {
      case "search":
        index = 0;
        break;
      case "back":
        index = 1;
        break;
      case "film":
        index = 2;
        break;
      case "info":
        index = 3;
        break;
      case "arrow":
        index = 4;
        break;
      case "check":
        index = 5;
        break;
      case "close":
        index = 6;
        break;
      case "retry":
        index = 7;
        break;
      case "share":
        index = 8;
        break;
      default:
        index = -1;
        break;
    }
    
    RectF bounds = this.bounds;

    switch (index) {
      case 0:
        // Magnifier: a lens circle plus a handle toward the lower right.
        canvas.drawCircle(10.5F, 10.5F, 6.5F, paint);
        canvas.drawLine(15.5F, 15.5F, 21.0F, 21.0F, paint);
        break;
      case 1:
        canvas.drawLine(19.0F, 12.0F, 5.0F, 12.0F, paint);
        path.moveTo(11.0F, 5.0F);
        path.lineTo(4.0F, 12.0F);
        path.lineTo(11.0F, 19.0F);
        canvas.drawPath(path, paint);
        break;
      case 2:
        // Film strip: a rounded frame, two inner verticals at x 8 and 16, and short bars in each
        // side strip.
        bounds.set(3.0F, 4.0F, 21.0F, 20.0F);
        canvas.drawRoundRect(bounds, 2.0F, 2.0F, paint);
        canvas.drawLine(8.0F, 4.0F, 8.0F, 20.0F, paint);
        canvas.drawLine(16.0F, 4.0F, 16.0F, 20.0F, paint);
        canvas.drawLine(3.0F, 9.0F, 8.0F, 9.0F, paint);
        canvas.drawLine(3.0F, 15.0F, 8.0F, 15.0F, paint);
        canvas.drawLine(16.0F, 9.0F, 21.0F, 9.0F, paint);
        canvas.drawLine(16.0F, 15.0F, 21.0F, 15.0F, paint);
        break;
      case 3:
        canvas.drawCircle(12.0F, 12.0F, 9.0F, paint);
        canvas.drawLine(12.0F, 11.0F, 12.0F, 17.0F, paint);
        // Fill makes the dot solid; the next draw sets the stroke style again.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(12.0F, 7.5F, 1.2F, paint);
        break;
      case 4:
        canvas.drawLine(4.0F, 12.0F, 19.0F, 12.0F, paint);
        path.moveTo(13.0F, 6.0F);
        path.lineTo(19.0F, 12.0F);
        path.lineTo(13.0F, 18.0F);
        canvas.drawPath(path, paint);
        break;
      case 5:
        // The check mark uses a thicker 3 unit stroke.
        paint.setStrokeWidth(3.0F);
        path.moveTo(4.0F, 12.5F);
        path.lineTo(9.5F, 18.0F);
        path.lineTo(20.0F, 6.0F);
        canvas.drawPath(path, paint);
        break;
      case 6:
        canvas.drawLine(6.0F, 6.0F, 18.0F, 18.0F, paint);
        canvas.drawLine(18.0F, 6.0F, 6.0F, 18.0F, paint);
        break;
      case 7:
        bounds.set(4.0F, 4.0F, 20.0F, 20.0F);
        // The arc starts 37 degrees clockwise from three o'clock and sweeps 288, leaving a 72
        // degree gap on the right beside the corner arrowhead.
        canvas.drawArc(bounds, 37.0F, 288.0F, false, paint);
        path.moveTo(20.0F, 4.0F);
        path.lineTo(20.0F, 10.0F);
        path.lineTo(14.0F, 10.0F);
        canvas.drawPath(path, paint);
        break;
      case 8:
        // Share: two links from the left node to the upper and lower right nodes, then the three
        // circles of radius 2.6.
        canvas.drawLine(8.2F, 10.7F, 15.8F, 6.3F, paint);
        canvas.drawLine(8.2F, 13.3F, 15.8F, 17.7F, paint);
        canvas.drawCircle(18.0F, 5.0F, 2.6F, paint);
        canvas.drawCircle(6.0F, 12.0F, 2.6F, paint);
        canvas.drawCircle(18.0F, 19.0F, 2.6F, paint);
        break;
      default:
        // any other name draws a filled play triangle
        paint.setStyle(Paint.Style.FILL);
        path.moveTo(7.0F, 4.5F);
        path.lineTo(20.0F, 12.0F);
        path.lineTo(7.0F, 19.5F);
        path.close();
        canvas.drawPath(path, paint);
        break;
    }
    
    canvas.restore();

  }
}
