// Stand-in for Media3's androidx.media3.exoplayer.source.MediaSourceEventListener (minified i0.k0_2; library not served): only the members callers use.
package i0;

public interface k0_2 {
    /** onDownstreamFormatChanged(windowIndex, mediaPeriodId, mediaLoadData) */
    void z(int windowIndex, Object mediaPeriodId, z_2 mediaLoadData);
}
