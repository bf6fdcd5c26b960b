// Stand-in for Media3's MediaItem.LiveConfiguration.Builder (minified r.y_2; library not served): only the members callers use.
package r;

public final class y_2 {
}
