// Stand-in for Media3's ExoPlayerImplInternal (minified y.d0_2; library not served): only the members callers use.
package y;

import android.os.Looper;

public final class d0_2 {
    /** A renderer holder and its state. */
    public static final class RendererHolder {
        public static final class State {
            public int f;
        }

        public final State a = new State();
    }

    /** internal playback handler */
    public final u.f0_2 k;
    /** playback looper */
    public final Looper m;
    /** released */
    public boolean O;
    /** analytics collector */
    public z.f_2 B;
    /** renderer holders */
    public RendererHolder[] e = new RendererHolder[0];
    /** clock */
    public final Object t = new Object();
    /** release timeout, ms */
    public long y_3 = 500L;

    public d0_2(u.f0_2 handler) {
        this.k = handler;
        this.m = handler.a.getLooper();
    }
}
