// Stand-in for Media3's SingleSampleExtractor (file-signature image extractor; library not served).
// A renderer part: it recognises and decodes nothing, so sniff is false and read ends at once.
package extractor;

import format.PositionHolder;

public final class ImageSignatureExtractor implements Extractor {
    public final int signature;
    public final int signatureLength;
    public final String mimeType;
    public ExtractorOutput output;

    public ImageSignatureExtractor(int signature, int signatureLength, String mimeType) {
        this.signature = signature;
        this.signatureLength = signatureLength;
        this.mimeType = mimeType;
    }

    @Override
    public boolean sniff(ExtractorInput input) {
        return false;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) {
        return -1;
    }

    @Override
    public void seekTo(long position, long timeUs) {
    }

    @Override
    public void close() {
    }
}
