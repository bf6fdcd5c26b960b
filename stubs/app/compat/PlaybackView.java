// Stand-in for Media3's a video-sink view state (library not served; readable name in the first commit): only the members callers use.
package app.compat;

public final class PlaybackView {
    public boolean ready;
    /** the HandlerDispatcher that posts its events */
    public Object dispatcher;
}
