/*
 * An LRU cache of bitmap entries keyed by string, whose size limit is counted in bytes of bitmap
 * allocation.
 */
package app.ui;

import android.util.LruCache;

public final class BitmapCache extends LruCache<String, BitmapEntry> {
    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public final int sizeOf(String key, BitmapEntry entry) {
        return entry.bitmap.getAllocationByteCount();
    }
}
