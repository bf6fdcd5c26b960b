/*
 * Shrinks the loader's in-memory image cache as the system reports memory pressure. A low-memory
 * call always empties it, and trim levels decide between emptying, halving and doing nothing.
 */
package app.ui;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.util.LruCache;

/** Handles memory trim signals by evicting or partially trimming the in-memory image cache depending on trim level. */
public final class MemoryTrimCallbacks implements ComponentCallbacks2 {

    public final ImageLoader cache;

    public MemoryTrimCallbacks(ImageLoader cache) {
        this.cache = cache;
    }

    @Override public final void onConfigurationChanged(Configuration c) { }

    @Override public final void onLowMemory() {
        cache.memoryCache.evictAll();
    }

    @Override public final void onTrimMemory(int level) {
        final LruCache memCache = cache.memoryCache;
        // TRIM_MEMORY_RUNNING_CRITICAL sits below TRIM_MEMORY_BACKGROUND, so it is checked by
        // itself. The remaining levels from RUNNING_LOW up, such as UI_HIDDEN, halve the cache,
        // for example from 40 to 20 units. RUNNING_MODERATE leaves the cache as it is.
        if (level >= TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            memCache.evictAll();
        } else if (level >= TRIM_MEMORY_RUNNING_LOW) {
            memCache.trimToSize(memCache.maxSize() / 2);
        }
    }
}
