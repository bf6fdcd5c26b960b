// Stand-in for Media3's androidx.media3.extractor.PositionHolder (library not served).
package format;

public final class PositionHolder {
    public long position;
}
