// Stand-in for Media3's an API 31 LogSessionId helper (minified z.j; library not served): only the members callers use.
package z;

import android.media.metrics.LogSessionId;

public final class j {
    /** true when the id is LOG_SESSION_ID_NONE */
    public static boolean t(LogSessionId id) {
        return id.equals(LogSessionId.LOG_SESSION_ID_NONE);
    }
}
