// Stand-in for Media3's androidx.media3.extractor.text.SubtitleParser (minified o1.l_2; library not served).
package o1;

public interface l_2 {
    /** parse(data, offset, length, outputOptions, output) */
    void j(byte[] data, int offset, int length, k_2 outputOptions, u.g_2 output);
}
