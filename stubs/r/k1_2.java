// Stand-in for Media3's androidx.media3.common.VideoSize (minified r.k1_2; library not served): only the members callers use.
package r;

public final class k1_2 {
    /** width, height */
    public final int a;
    public final int b;
    /** pixelWidthHeightRatio */
    public final float c;

    public k1_2(int width, int height, float pixelWidthHeightRatio) {
        this.a = width;
        this.b = height;
        this.c = pixelWidthHeightRatio;
    }
}
