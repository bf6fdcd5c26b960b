// Stand-in for Media3's AnalyticsListener.Events (minified app.compat.a1_2; library not served): only the members callers use.
package app.compat;

import android.util.SparseArray;

public final class a1_2 {
    public final r.q_2 flags;
    public final SparseArray<z.a_2> eventTimes;

    public a1_2(r.q_2 flags, SparseArray<z.a_2> eventTimes) {
        this.flags = flags;
        this.eventTimes = eventTimes;
    }
}
