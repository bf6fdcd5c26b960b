// Stand-in for Media3's DefaultAudioSink's release listener (library not served; readable name in the first commit): only the members callers use.
package app.util;

public interface ReleaseCallback {
    void onReleased();
}
