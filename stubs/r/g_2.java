// Stand-in for Media3's androidx.media3.common.BasePlayer (minified r.g_2; library not served): only the members callers use.
package r;

public abstract class g_2 {
    /** isPlaying */
    public abstract boolean g();
}
