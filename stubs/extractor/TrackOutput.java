// Stand-in for Media3's androidx.media3.extractor.TrackOutput (library not served).
package extractor;

public interface TrackOutput {
    void format(r.s_2 format);
}
