// Stand-in for Media3's androidx.media3.common.FlagSet (minified r.q_2; library not served): only the members callers use.
package r;

public final class q_2 {
}
