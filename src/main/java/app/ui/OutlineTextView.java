/*
 * Draws one string right-aligned at the view's right edge, filled in one color with an outline in
 * another. The text size is derived from the view height on every draw. It uses the owning
 * CatalogueView for dp conversion and is hidden from accessibility services.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import net.calnorix.geny.MainActivity;

public final class OutlineTextView extends View {
    public final CatalogueView owner;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    public final Paint strokePaint = new Paint(1);
    public final Paint fillPaint = new Paint(1);
    public String text = "";

    public OutlineTextView(CatalogueView catalogueView, MainActivity mainActivity) {
        super(mainActivity);
        this.owner = catalogueView;
        Typeface create = Typeface.create("sans-serif-black", 1);
        this.strokePaint.setTypeface(create);
        this.fillPaint.setTypeface(create);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(catalogueView.dp(2.5f));
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint.setColor(-3160352);
        this.fillPaint.setColor(-16053744);
        this.strokePaint.setTextAlign(Paint.Align.RIGHT);
        this.fillPaint.setTextAlign(Paint.Align.RIGHT);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip this view.
        setImportantForAccessibility(2);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // A single character gets 78% of the height and longer text 62%; at 100 px tall that is 78
        // or 62 px.
        float h = text.length() > 1 ? 0.62f : 0.78f;
        strokePaint.setTextSize((float) getHeight() * h);
        fillPaint.setTextSize((float) getHeight() * h);
        float w = (float) getWidth();
        float h2 = (float) getHeight();
        // The baseline sits 2 dp above the bottom edge.
        h2 -= owner.dp(2.0f);
        // Fill first, then the outline on top.
        canvas.drawText(text, w, h2, fillPaint);
        canvas.drawText(text, w, h2, strokePaint);
    }
}
