// Stand-in for Media3's a video-sink input (also called PlaybackSession) (library not served; readable name in the first commit): only the members callers use.
package app.compat;

public final class OutputSink {
    public Object current;
    public ValueBox positionListener;
}
