// Stand-in for Media3's DefaultAnalyticsCollector (minified z.f_2; library not served): only the members callers use.
package z;

import java.util.concurrent.CopyOnWriteArraySet;

public final class f_2 {
    /** listeners */
    public final u.p_2 f = new u.p_2();
    /** event times by event flag */
    public final android.util.SparseArray<a_2> e = new android.util.SparseArray<>();
    /** MediaPeriodQueueTracker */
    public static final class PeriodTracker {
        public Object readingPeriod;
    }

    public final PeriodTracker periodTracker = new PeriodTracker();
    public r.z0_2 timeline = new r.z0_2();
    /** the analytics handler */
    public final u.f0_2 h;

    public f_2(u.f0_2 handler) {
        this.h = handler;
    }

    /** generateCurrentPlayerMediaPeriodEventTime */
    public a_2 N() {
        return new a_2(android.os.SystemClock.elapsedRealtime(), timeline, 0);
    }

    /** generateEventTime(mediaPeriodId) */
    public a_2 eventTimeFor(app.source.PeriodId periodId) {
        // Ignores periodId, unlike Media3, which builds the time for that period.
        return N();
    }

    /** sendEvent(eventTime, eventFlag, event) */
    public void O(a_2 eventTime, int eventFlag, Object event) {
        // Never stores eventTime in e, unlike Media3, which keeps it by flag.
        f.d(eventFlag, event);
    }
}
