// Stand-in for Media3's MediaItem.RequestMetadata (minified r.i0_2; library not served): only the members callers use.
package r;

public final class i0_2 {
    /** EMPTY */
    public static final i0_2 C = new i0_2();
}
