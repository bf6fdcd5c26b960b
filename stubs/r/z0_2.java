// Stand-in for Media3's androidx.media3.common.Timeline: one window and one period per media item (minified r.z0_2; library not served): only the members callers use.
package r;

import java.util.ArrayList;
import java.util.List;

public class z0_2 {
    /** EMPTY */
    public static final z0_2 a = new z0_2();

    public final List<f0_2> items;

    public z0_2() {
        this.items = new ArrayList<>();
    }

    public z0_2(List<f0_2> items) {
        this.items = new ArrayList<>(items);
    }

    /** getWindowCount */
    public final int o() {
        return items.size();
    }

    /** isEmpty */
    public final boolean p() {
        return items.isEmpty();
    }

    /** getWindow */
    public final y0_2 m(int windowIndex, y0_2 window, long defaultPositionProjectionUs) {
        // Only the window's media item is set, and the projection argument is ignored; Media3's
        // Timeline fills every field of the window.
        window.c = items.get(windowIndex);
        return window;
    }

    /** getNextWindowIndex(windowIndex, repeatMode, shuffle) */
    public final int e(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        if (repeatMode == 1) {
            return windowIndex;
        }
        if (windowIndex + 1 < items.size()) {
            return windowIndex + 1;
        }
        return repeatMode == 2 && !items.isEmpty() ? 0 : -1;
    }

    /** getIndexOfPeriod: the period uid is the media item */
    public final int b(Object uid) {
        return items.indexOf(uid);
    }

    /** getPeriod */
    public final x0_2 f(int periodIndex, x0_2 period, boolean setIds) {
        period.c = periodIndex;
        period.b = items.get(periodIndex);
        return period;
    }

    /** getPeriodByUid */
    public final x0_2 g(Object uid, x0_2 period) {
        return f(b(uid), period, true);
    }
}
