// Stand-in for Media3's androidx.media3.common.MediaLibraryInfo (minified r.g0_2; library not served): only the members callers use.
package r;

public final class g0_2 {
    /** registeredModules */
    public static String b = "media3.common";
}
