// Stand-in for Media3's androidx.media3.exoplayer.PlaybackInfo (minified y.x0_2; library not served): only the members callers use.
package y;

public final class x0_2 {
    public r.z0_2 a;
    /** period id */
    public i0.d0_2 b = new i0.d0_2(null);
    /** requested content position */
    public long d;
    public int e = 1;
    /** playback error, or null */
    public r.n0_2 f;
    public r.o0_2 o = new r.o0_2(1.0F, 1.0F);
    /** sleeping for offload */
    public boolean p;
    /** buffered, total buffered, position us */
    public long q;
    public long s;
    public long r_3;

    public x0_2(r.z0_2 timeline) {
        this.a = timeline;
    }

    /** a copy */
    public x0_2 a() {
        x0_2 copy = new x0_2(a);
        copy.b = b;
        copy.d = d;
        copy.e = e;
        copy.f = f;
        copy.o = o;
        copy.q = q;
        copy.s = s;
        copy.r_3 = r_3;
        return copy;
    }

    /** copyWithLoadingMediaPeriodId */
    public x0_2 c(Object periodId) {
        x0_2 copy = a();
        // Replaces the period id itself, while Media3 keeps a separate loading period id and
        // changes only that.
        copy.b = (i0.d0_2) periodId;
        return copy;
    }
}
