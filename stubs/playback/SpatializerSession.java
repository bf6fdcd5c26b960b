// Stand-in for Media3's AudioBecomingNoisyManager.AudioBecomingNoisyReceiver (library not served).
package playback;

import audio.spatial.SpatializerController;
import options.SpatializerOptions;
import threading.MainThreadExecutor;

/**
 * Unlike Media3's BroadcastReceiver, this holder has no onReceive, so it never calls the listener.
 */
public final class SpatializerSession {
    public final SpatializerController owner;
    public final MainThreadExecutor eventHandler;
    public final SpatializerOptions listener;

    public SpatializerSession(SpatializerController owner, MainThreadExecutor eventHandler, SpatializerOptions listener) {
        this.owner = owner;
        this.eventHandler = eventHandler;
        this.listener = listener;
    }
}
