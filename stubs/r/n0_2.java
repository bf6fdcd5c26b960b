// Stand-in for Media3's androidx.media3.common.PlaybackException (minified r.n0_2; library not served): only the members callers use.
package r;

public class n0_2 extends Exception {
    /** errorCode */
    public final int e;

    public n0_2(String message, int errorCode) {
        super(message);
        this.e = errorCode;
    }
}
