// Stand-in for Media3's MediaCodecUtil (minified app.core.support.b0_2; library not served): only the members callers use.
package app.core.support;

public final class b0_2 {
    /** getAlternativeCodecMimeType: none in the stand-in */
    public static String c(r.s_2 format) {
        return null;
    }
}
