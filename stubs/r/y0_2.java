// Stand-in for Media3's Timeline.Window (minified r.y0_2; library not served): only the members callers use.
package r;

public final class y0_2 {
    /** mediaItem */
    public f0_2 c;
}
