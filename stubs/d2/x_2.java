// Stand-in for Media3's ExoPlayerImplInternal.PlaybackInfoUpdate (minified d2.x_2; library not served): only the members callers use.
package d2;

public final class x_2 {
    /** operationAcks */
    public int c;
    /** positionDiscontinuity */
    public boolean d;
    /** discontinuityReason */
    public int e;
    /** playbackInfo */
    public Object f;
}
