// Stand-in for Media3's MediaItem.LocalConfiguration (minified r.a0_2; library not served): only the members callers use.
package r;

import android.net.Uri;

import java.util.List;

public final class a0_2 {
    /** uri */
    public final Uri a;
    /** mimeType */
    public final String b;
    public final List streamKeys;
    public final List subtitleConfigurations;

    /**
     * drmConfiguration and imageDurationMs are dropped here; Media3 keeps both on the
     * configuration.
     */
    public a0_2(Uri uri, String mimeType, Object drmConfiguration, List streamKeys, List subtitleConfigurations,
            long imageDurationMs) {
        this.a = uri;
        this.b = mimeType;
        this.streamKeys = streamKeys;
        this.subtitleConfigurations = subtitleConfigurations;
    }
}
