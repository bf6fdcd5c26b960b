// Stand-in for Media3's androidx.media3.common.text.CueGroup (minified t.c_2; library not served): only the members callers use.
package t;

public final class c_2 {
    /** EMPTY_TIME_ZERO */
    public static final c_2 c = new c_2();
}
