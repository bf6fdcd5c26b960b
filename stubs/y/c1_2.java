// Stand-in for Media3's PlaylistTimeline (minified y.c1_2; library not served): only the members callers use.
package y;

public final class c1_2 extends r.z0_2 {
    /** child timelines */
    public r.z0_2[] h = new r.z0_2[0];
}
