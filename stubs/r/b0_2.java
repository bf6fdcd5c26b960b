// Stand-in for Media3's androidx.media3.common.MediaMetadata (minified r.b0_2; library not served): only the members callers use.
package r;

public final class b0_2 {
    /** EMPTY */
    public static final b0_2 a = new b0_2();
}
