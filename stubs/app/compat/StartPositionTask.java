// Stand-in for Media3's a video-sink start-position event (library not served; readable name in the first commit): only the members callers use.
package app.compat;

public final class StartPositionTask implements Runnable {
    /** the HandlerDispatcher */
    public final Object dispatcher;
    public final long positionUs;

    public StartPositionTask(Object dispatcher, long positionUs) {
        this.dispatcher = dispatcher;
        this.positionUs = positionUs;
    }

    @Override
    public void run() {
    }
}
