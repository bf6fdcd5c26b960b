// Stand-in for Media3's androidx.media3.extractor.text.SubtitleParser.Factory (library not served).
package track;

public interface CodePointAppender {
    /** supportsFormat */
    boolean i(r.s_2 format);

    /** create */
    o1.l_2 c(r.s_2 format);
}
