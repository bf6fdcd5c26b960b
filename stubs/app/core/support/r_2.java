// Stand-in for Media3's MediaCodecInfo (minified app.core.support.r_2; library not served): only the members callers use.
package app.core.support;

import android.content.Context;

public final class r_2 {
    /** mimeType */
    public final String b;

    public r_2(String mimeType) {
        this.b = mimeType;
    }

    /** isFormatSupported: the stand-in decodes nothing, so no format is */
    public boolean c(Context context, r.s_2 format, boolean checkSize) {
        return false;
    }

    /** isSeamlessAdaptationSupported */
    public boolean d(r.s_2 format) {
        // Always false; the library checks adaptive support against the format.
        return false;
    }
}
