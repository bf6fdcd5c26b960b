// Stand-in for Media3's androidx.media3.common.TrackGroup (minified r.a1_2; library not served): only the members callers use.
package r;

public final class a1_2 {
    /** type */
    public final int c;
    /** formats */
    public final s_2[] d;

    public a1_2(int type, s_2... formats) {
        this.c = type;
        this.d = formats;
    }
}
