// Stand-in for Media3's SubtitleExtractor.Sample (minified o1.g_2; library not served).
package o1;

public final class g_2 {
    public final long timeUs;
    public final byte[] data;

    public g_2(long timeUs, byte[] data) {
        this.timeUs = timeUs;
        this.data = data;
    }
}
