// Stand-in for Media3's androidx.media3.exoplayer.DecoderCounters (minified y.c_2; library not served): only the members callers use.
package y;

public final class c_2 {
}
