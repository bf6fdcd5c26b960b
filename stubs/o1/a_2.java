// Stand-in for Media3's androidx.media3.extractor.text.CuesWithTiming (minified o1.a_2; library not served).
package o1;

import java.util.List;

public final class a_2 {
    /** cues */
    public final List a;
    /** startTimeUs */
    public final long b;
    /** durationUs */
    public final long c;
    /** endTimeUs, unset when start or duration is unset */
    public final long d;

    public a_2(long startTimeUs, long durationUs, List cues) {
        this.a = cues;
        this.b = startTimeUs;
        this.c = durationUs;
        this.d = startTimeUs == -9223372036854775807L || durationUs == -9223372036854775807L
                ? -9223372036854775807L : startTimeUs + durationUs;
    }
}
