// Stand-in for Media3's MediaCodecUtil.DecoderQueryException (minified app.core.support.y_2; library not served): only the members callers use.
package app.core.support;

public final class y_2 extends Exception {
    public y_2(Throwable cause) {
        super(cause);
    }
}
