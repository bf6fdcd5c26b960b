// Stand-in for Media3's androidx.media3.common.Tracks (the stand-in has no tracks until one is set) (minified r.h1_2; library not served): only the members callers use.
package r;

import com.google.common.collect.ImmutableList;

public final class h1_2 {
    /** groups */
    public ImmutableList<f1_2> a = ImmutableList.of();
}
