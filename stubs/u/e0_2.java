// Stand-in for Media3's SystemHandlerWrapper.SystemMessage (minified u.e0_2; library not served): only the members callers use.
package u;

import android.os.Message;

public final class e0_2 {
    public Message a;

    /** sendToTarget */
    public void b() {
        // A missing message is skipped here, while Media3 fails its not-null check.
        if (a != null) {
            a.sendToTarget();
            a = null;
        }
    }
}
