// Stand-in for a Media3 extractor helper (library not served): hands the built format to the track.
package codec;

import extractor.TrackOutput;
import format.FormatBuilder;

public final class RepeatHelper {
    public static void attachFormat(FormatBuilder builder, TrackOutput track) {
        track.format(builder.build());
    }
}
