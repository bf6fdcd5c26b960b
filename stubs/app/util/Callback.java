// Stand-in for Media3's a video-sink callback (library not served; readable name in the first commit): only the members callers use.
package app.util;

public interface Callback {
    void onCallback(Object arg);
}
