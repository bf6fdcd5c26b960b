// Stand-in for Media3's MediaItem.ClippingProperties (minified r.x_2; library not served): only the members callers use.
package r;

public final class x_2 {
    /**
     * The builder is ignored here; Media3 copies the builder's clipping settings into the
     * properties it builds.
     */
    public x_2(v_2 builder) {
    }
}
