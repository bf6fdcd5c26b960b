// Stand-in for Media3's AudioBecomingNoisyManager.EventListener (library not served).
package options;

public interface SpatializerOptions {
    void onAudioBecomingNoisy();
}
