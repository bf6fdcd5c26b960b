// Stand-in for Media3's androidx.media3.exoplayer.source.MediaLoadData (minified i0.z_2; library not served): only the members callers use.
package i0;

public final class z_2 {
    public final int dataType;
    public final r.s_2 trackFormat;

    public z_2(int dataType, r.s_2 trackFormat) {
        this.dataType = dataType;
        this.trackFormat = trackFormat;
    }
}
