// Stand-in for Media3's SubtitleTranscodingTrackOutput (library not served): passes the format on.
package track;

import extractor.TrackOutput;

public final class SpatializedTrackOutput implements TrackOutput {
    public final TrackOutput delegate;
    public final CodePointAppender parserFactory;
    /** suppress parsing errors once tracks have ended */
    public boolean endPending;

    public SpatializedTrackOutput(TrackOutput delegate, CodePointAppender parserFactory) {
        this.delegate = delegate;
        this.parserFactory = parserFactory;
    }

    @Override
    public void format(r.s_2 format) {
        // Every format is passed through unchanged, unlike Media3, which rewrites subtitle formats
        // the factory supports to its cue format.
        delegate.format(format);
    }
}
