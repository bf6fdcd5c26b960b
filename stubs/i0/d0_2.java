// Stand-in for Media3's MediaSource.MediaPeriodId (minified i0.d0_2; library not served): only the members callers use.
package i0;

import java.util.Objects;

public final class d0_2 {
    /** periodUid */
    public final Object a;

    public d0_2(Object periodUid) {
        this.a = periodUid;
    }

    /** copyWithPeriodUid-style test: same period */
    public boolean b(Object periodUid) {
        return Objects.equals(a, periodUid);
    }

    /** isAd: the stand-in plays no ads */
    public boolean c() {
        return false;
    }
}
