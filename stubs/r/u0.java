// Stand-in for Media3's androidx.media3.common.Player (minified r.u0; library not served): only the members callers use.
package r;

public interface u0 {
}
