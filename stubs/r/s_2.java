// Stand-in for Media3's androidx.media3.common.Format (minified r.s_2; library not served): only the members callers use.
package r;

import format.FormatBuilder;

public final class s_2 {
    public String id;
    public String trackId;
    /** label */
    public String b;
    /** language */
    public String d;
    /** bitrate */
    public int k = -1;
    /** sampleMimeType */
    public String p;
    /** width, height */
    public int w = -1;
    public int x = -1;

    /**
     * Only id and sampleMimeType carry over; Media3's buildUpon copies every field.
     */
    public FormatBuilder newBuilder() {
        FormatBuilder builder = new FormatBuilder();
        builder.id = id;
        builder.sampleMimeType = p;
        return builder;
    }
}
