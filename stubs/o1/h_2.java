// Stand-in for Media3's androidx.media3.extractor.text.SubtitleExtractor (minified o1.h_2; library not
// served): keeps the parsed samples; renders none.
package o1;

import java.util.ArrayList;

import extractor.Extractor;
import extractor.ExtractorInput;
import extractor.ExtractorOutput;
import format.PositionHolder;

public final class h_2 implements Extractor {
    public final l_2 parser;
    /** samples */
    public final ArrayList<g_2> c = new ArrayList<>();
    /** seek time, unset until a seek */
    public long l = -9223372036854775807L;
    public final ArrayList<g_2> written = new ArrayList<>();

    public h_2(l_2 parser) {
        this.parser = parser;
    }

    /** writeToOutput */
    public void g(g_2 sample) {
        written.add(sample);
    }

    @Override
    public boolean sniff(ExtractorInput input) {
        return true;
    }

    @Override
    public void init(ExtractorOutput output) {
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) {
        // Reports end of input at once and reads nothing; Media3's extractor parses its input into
        // samples here.
        return -1;
    }

    @Override
    public void seekTo(long position, long timeUs) {
        l = timeUs;
    }

    @Override
    public void close() {
    }
}
