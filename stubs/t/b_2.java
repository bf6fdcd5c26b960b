// Stand-in for Media3's androidx.media3.common.text.Cue (minified t.b_2; library not served): a value holder, draws nothing.
package t;

import android.graphics.Bitmap;
import android.text.Layout;

public final class b_2 {
    public final CharSequence text;
    public final Bitmap bitmap;
    public final float line;
    public final float position;
    public final float size;
    public final float bitmapHeight;

    public b_2(CharSequence text, Layout.Alignment textAlignment, Layout.Alignment multiRowAlignment, Bitmap bitmap,
            float line, int lineType, int lineAnchor, float position, int positionAnchor, int textSizeType,
            float textSize, float size, float bitmapHeight, boolean windowColorSet, int windowColor,
            int verticalType, float shrinkFactor, int zIndex) {
        // Six of the arguments are kept and none is checked; Media3's Cue stores every argument
        // and requires exactly one of text and bitmap.
        this.text = text;
        this.bitmap = bitmap;
        this.line = line;
        this.position = position;
        this.size = size;
        this.bitmapHeight = bitmapHeight;
    }
}
