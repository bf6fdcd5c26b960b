// Stand-in for Media3's androidx.media3.common.util.NetworkTypeObserver (library not served; readable name in the first commit): only the members callers use.
package app.util;

import java.util.concurrent.Executor;

public final class NetworkTypeObserver {
    public final Executor executor;
    public int networkType;

    public NetworkTypeObserver(Executor executor) {
        this.executor = executor;
    }

    public void updateType(int networkType) {
        // Only stores the type; Media3's observer also notifies its listeners.
        this.networkType = networkType;
    }
}
