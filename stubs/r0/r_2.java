// Stand-in for Media3's androidx.media3.extractor.ExtractorsFactory (minified r0.r_2; library not served).
package r0;

public interface r_2 {
    /** createExtractors */
    extractor.Extractor[] e();
}
