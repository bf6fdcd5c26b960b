// Stand-in for Media3's androidx.media3.common.PlaybackParameters (minified r.o0_2; library not served): only the members callers use.
package r;

public final class o0_2 {
    /** speed */
    public final float a;
    /** pitch */
    public final float b;

    public o0_2(float speed, float pitch) {
        this.a = speed;
        this.b = pitch;
    }
}
