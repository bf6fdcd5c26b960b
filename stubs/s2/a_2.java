// Stand-in for Media3's androidx.media3.common.util.Assertions (minified s2.a_2; library not served): only the members callers use.
package s2;

public final class a_2 {
    /** checkArgument */
    public static void e(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /** checkState(expression, message) */
    public static void s(String message, boolean expression) {
        // The message comes first here; Media3's checkState takes the condition first and the
        // message second.
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    /** checkState */
    public static void t(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
