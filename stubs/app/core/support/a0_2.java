// Stand-in for Media3's MediaCodecUtil.ScoreProvider (minified app.core.support.a0_2; library not served): only the members callers use.
package app.core.support;

public interface a0_2 {
    /** getScore */
    int f(Object decoderInfo);
}
