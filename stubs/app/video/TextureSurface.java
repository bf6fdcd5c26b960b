// Stand-in for Media3's SphericalGLSurfaceView (library not served; readable name in the first commit): only the members callers use.
package app.video;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.CopyOnWriteArrayList;

public final class TextureSurface {
    public SurfaceTexture texture;
    public Surface surface;
    public final CopyOnWriteArrayList<y.t_2> listeners = new CopyOnWriteArrayList<>();
}
