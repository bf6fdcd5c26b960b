// Stand-in for Media3's MediaItem.LiveConfiguration (minified r.z_2; library not served): only the members callers use.
package r;

public final class z_2 {
    /**
     * The builder is ignored here; Media3 copies the builder's settings into the live
     * configuration it builds.
     */
    public z_2(y_2 builder) {
    }
}
