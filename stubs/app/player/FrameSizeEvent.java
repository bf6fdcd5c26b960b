// Stand-in for Media3's a video-size listener event (library not served; readable name in the first commit): only the members callers use.
package app.player;

public final class FrameSizeEvent {
    public final r.k1_2 size;

    public FrameSizeEvent(r.k1_2 size) {
        this.size = size;
    }
}
