// Stand-in for Media3's androidx.media3.extractor.Extractor (library not served). Also the type that
// r0.r_2 (ExtractorsFactory) returns.
package extractor;

import format.PositionHolder;

public interface Extractor {
    boolean sniff(ExtractorInput input);

    void init(ExtractorOutput output);

    int read(ExtractorInput input, PositionHolder seekPosition);

    void seekTo(long position, long timeUs);

    void close();
}
