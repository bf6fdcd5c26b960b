// Stand-in for Media3's Player.PositionInfo (minified r.t0_2; library not served): only the members callers use.
package r;

public final class t0_2 {
    /** mediaItemIndex */
    public final int c;

    public t0_2(int mediaItemIndex) {
        this.c = mediaItemIndex;
    }
}
