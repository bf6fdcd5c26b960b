// Stand-in for Media3's androidx.media3.exoplayer.analytics.AnalyticsListener (minified z.b_2; library not served): only the members callers use.
package z;

public interface b_2 {
    /** onDownstreamFormatChanged-like load event; stopped marks a cancelled load */
    default void d(a_2 eventTime, i0.z_2 mediaLoadData, boolean stopped) {
    }

    /** onDownstreamFormatChanged */
    default void f(a_2 eventTime, i0.z_2 mediaLoadData) {
    }

    /** onEvents */
    default void h(r.u0 player, app.compat.a1_2 events) {
    }
}
