// Stand-in for Media3's androidx.media3.common.util.Log (minified u.a_2; library not served): only the members callers use.
package u;

public final class a_2 {
    /** i */
    public static void k(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    /** w */
    public static void t(String tag, String message) {
        android.util.Log.w(tag, message);
    }
}
