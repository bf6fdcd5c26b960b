// Stand-in for Media3's androidx.media3.extractor.text.CueEncoder (minified c0.l_2; library not served):
// a renderer-side encoder; the stand-in keeps only the cue count, it serialises no cue.
package c0;

import java.util.List;

public final class l_2 {
    /** encode(cues, durationUs) */
    public static byte[] w(List cues, long durationUs) {
        return new byte[] {(byte) (cues == null ? 0 : cues.size())};
    }
}
