/*
 * Immutable value for BitmapCache that pairs a bitmap with its opaque flag and an integer version.
 */
package app.ui;

import android.graphics.Bitmap;

public final class BitmapEntry {
    public final Bitmap bitmap;
    public final boolean opaque;
    public final int version;

    public BitmapEntry(Bitmap bitmap, boolean opaque, int version) {
        this.bitmap = bitmap;
        this.opaque = opaque;
        this.version = version;
    }
}
