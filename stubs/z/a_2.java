// Stand-in for Media3's AnalyticsListener.EventTime (minified z.a_2; library not served): only the members callers use.
package z;

public final class a_2 {
    public final long a;
    public final r.z0_2 b;
    public final int c;

    public a_2(long realtimeMs, r.z0_2 timeline, int windowIndex) {
        this.a = realtimeMs;
        this.b = timeline;
        this.c = windowIndex;
    }
}
