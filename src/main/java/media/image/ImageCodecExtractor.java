/*
 * Extractor that either delegates to an ImageSignatureExtractor set up for image/png (kind 0) or
 * image/bmp (kind 1), or, for kind 2, reads nothing of the input and emits one track. Kind 2
 * accepts any input in sniff. In init it declares a single unseekable track whose format is
 * rebuilt from the given source, and read skips input until the end. seekTo and close do nothing
 * for kind 2.
 */
package media.image;

import codec.RepeatHelper;

import format.FormatBuilder;
import format.PositionHolder;

import extractor.Extractor;
import extractor.ExtractorInput;
import extractor.ExtractorOutput;
import extractor.ImageSignatureExtractor;
import extractor.TrackOutput;
import extractor.UnseekableSeekMap;

/**
 * Dispatches on kind. Kinds 0 and 1 forward to an ImageSignatureExtractor. Any other kind casts
 * delegate to a format (r.s_2), so it needs the format constructor.
 */
public final class ImageCodecExtractor implements Extractor {
    public final int kind;
    public final Object delegate;

    public ImageCodecExtractor(int kind) {
        this.kind = kind;
        switch (kind) {
            case 1: delegate = new ImageSignatureExtractor(16973, 2, "image/bmp"); break;
            default: delegate = new ImageSignatureExtractor(35152, 2, "image/png"); break;
        }
    }

    /**
     * Kind 2 keeps the given format, and every method then takes its default branch.
     */
    public ImageCodecExtractor(r.s_2 format) {
        this.kind = 2;
        this.delegate = format;
    }

    private void reset() {}
    private void seek(long j, long j2) {}
    @Override
    public void seekTo(long j, long j2) {
        switch (kind) {
            case 0: ((ImageSignatureExtractor) delegate).seekTo(j, j2); break;
            case 1: ((ImageSignatureExtractor) delegate).seekTo(j, j2); break;
        }
    }
    private void release() {}
    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) {
        switch (kind) {
            case 0: return ((ImageSignatureExtractor) delegate).read(input, seekPosition);
            case 1: return ((ImageSignatureExtractor) delegate).read(input, seekPosition);
            // Kind 2 consumes input in Integer.MAX_VALUE-byte skips, returning -1 once skip
            // reports end of input and 0 to be called again otherwise.
            default: return input.skip(Integer.MAX_VALUE) == -1 ? -1 : 0;
        }
    }
    private void prepare() {}
    @Override
    public void close() {
        int i = kind;
    }
    @Override
    public boolean sniff(ExtractorInput input) {
        switch (kind) {
            case 0: return ((ImageSignatureExtractor) delegate).sniff(input);
            case 1: return ((ImageSignatureExtractor) delegate).sniff(input);
            default: return true;
        }
    }
    @Override
    public void init(ExtractorOutput output) {
        switch (kind) {
            case 0: ((ImageSignatureExtractor) delegate).init(output); return;
            case 1: ((ImageSignatureExtractor) delegate).init(output); return;
            default: {
                // Exposes a single unseekable track whose format is taken from the given source.
                TrackOutput track = output.track(0, 3);
                output.seekMap(new UnseekableSeekMap(-9223372036854775807L));
                output.endTracks();
                r.s_2 format = (r.s_2) this.delegate;
                FormatBuilder buildUpon = format.newBuilder();
                // Only the MIME type and id are replaced; the other fields come from the source
                // format's builder, and the result is attached to the track opened above.
                buildUpon.sampleMimeType = r.l0_2.n("text/x-unknown");
                buildUpon.id = format.trackId;
                RepeatHelper.attachFormat(buildUpon, track);
                return;
            }
        }
    }
}
