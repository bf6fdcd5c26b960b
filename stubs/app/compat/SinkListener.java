// Stand-in for Media3's a video-sink listener (library not served; readable name in the first commit): only the members callers use.
package app.compat;

public interface SinkListener {
}
