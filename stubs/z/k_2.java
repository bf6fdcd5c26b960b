// Stand-in for Media3's MediaMetricsListener (minified z.k_2; library not served): only the members callers use.
package z;

import android.content.Context;
import android.media.metrics.PlaybackSession;

public final class k_2 implements b_2 {
    public final Context context;
    /** playbackSession */
    public final PlaybackSession d;

    /**
     * Only stores the arguments; Media3 also sets up session tracking here.
     */
    public k_2(Context context, PlaybackSession session) {
        this.context = context;
        this.d = session;
    }
}
