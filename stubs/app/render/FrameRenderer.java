// Stand-in for Media3's the video frame sink (library not served; readable name in the first commit): only the members callers use.
package app.render;

public final class FrameRenderer {
    public interface SizeListener {
        void onFrameSize(r.k1_2 size);
    }

    public SizeListener sizeListener;
}
