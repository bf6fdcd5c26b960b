// Stand-in for Media3's ExoPlaybackException (minified y.j; library not served): only the members callers use.
package y;

public final class j extends r.n0_2 {
    /** type */
    public final int g;
    /** media period id */
    public final i0.d0_2 l;

    public j(String message, int errorCode, int type, i0.d0_2 mediaPeriodId) {
        super(message, errorCode);
        this.g = type;
        this.l = mediaPeriodId;
    }
}
