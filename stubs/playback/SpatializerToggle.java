// Stand-in for Media3's AudioBecomingNoisyManager register (kind 0) / unregister (kind 1) runnable
// (library not served): a device part; it registers nothing.
package playback;

import audio.spatial.SpatializerController;

public final class SpatializerToggle implements Runnable {
    public final SpatializerController owner;
    public final int kind;

    public SpatializerToggle(SpatializerController owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
