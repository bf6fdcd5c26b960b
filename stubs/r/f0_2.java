// Stand-in for Media3's androidx.media3.common.MediaItem (minified r.f0_2; library not served): only the members callers use.
package r;

public final class f0_2 {
    /** mediaId */
    public final String a;
    /** localConfiguration */
    public final a0_2 b;
    public final x_2 clipping;
    public final z_2 liveConfiguration;
    public final b0_2 metadata;

    /**
     * requestMetadata is dropped here; Media3's MediaItem keeps it.
     */
    public f0_2(String mediaId, x_2 clipping, a0_2 localConfiguration, z_2 liveConfiguration, i0_2 requestMetadata,
            b0_2 metadata) {
        this.a = mediaId;
        this.b = localConfiguration;
        this.clipping = clipping;
        this.liveConfiguration = liveConfiguration;
        this.metadata = metadata;
    }
}
