// Stand-in for Media3's MediaItem.ClippingConfiguration.Builder (minified r.v_2; library not served): only the members callers use.
package r;

public final class v_2 {
}
