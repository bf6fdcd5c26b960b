// Stand-in for Media3's androidx.media3.extractor.ExtractorInput (library not served).
package extractor;

public interface ExtractorInput {
    /** Skips up to length bytes; returns the count skipped, or -1 at end of input. */
    int skip(int length);
}
