// Stand-in for Media3's androidx.media3.extractor.SeekMap (library not served).
package extractor;

public interface SeekMap {
    boolean isSeekable();

    long getDurationUs();
}
