// Stand-in for Media3's ExoPlayer.Builder (minified y.k_2; library not served): only the members callers use.
package y;

import android.content.Context;

public final class k_2 {
    public final Context context;
    public final c0.f_2 renderersFactory;
    /** built */
    public boolean z;
    /** media source factory supplier */
    public Object f;
    /** seek back / forward increments, ms */
    public long o;
    public long p;

    public k_2(Context context, c0.f_2 renderersFactory) {
        this.context = context;
        this.renderersFactory = renderersFactory;
    }
}
