// Stand-in for Media3's MediaSourceEventListener.EventDispatcher (minified b0.e_2; library not served): only the members callers use.
package b0;

public final class e_2 {
    /** windowIndex */
    public final int a;
    /** mediaPeriodId */
    public final Object b;

    public e_2(int windowIndex, Object mediaPeriodId) {
        this.a = windowIndex;
        this.b = mediaPeriodId;
    }
}
