// Stand-in for Media3's androidx.media3.exoplayer.source.MediaSource (minified i0.a_2; library not
// served): holds the media item it plays.
package i0;

public class a_2 {
    public final r.f0_2 mediaItem;

    public a_2(r.f0_2 mediaItem) {
        this.mediaItem = mediaItem;
    }
}
