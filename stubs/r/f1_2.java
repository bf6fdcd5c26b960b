// Stand-in for Media3's Tracks.Group (minified r.f1_2; library not served): only the members callers use.
package r;

public final class f1_2 {
    /** length */
    public final int a;
    /** mediaTrackGroup */
    public final a1_2 b;
    public final boolean[] supported;

    public f1_2(a1_2 group, boolean[] supported) {
        this.a = group.d.length;
        this.b = group;
        this.supported = supported;
    }

    /** isTrackSupported */
    public boolean a(int trackIndex) {
        return supported[trackIndex];
    }
}
