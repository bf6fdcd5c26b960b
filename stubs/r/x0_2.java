// Stand-in for Media3's Timeline.Period (minified r.x0_2; library not served): only the members callers use.
package r;

public final class x0_2 {
    /** uid */
    public Object b;
    /** windowIndex */
    public int c;
    /** positionInWindowUs */
    public long e;
}
