// Stand-in for Media3's MediaItem.SubtitleConfiguration (minified r.e0_2; library not served): only the members callers use.
package r;

import android.net.Uri;

public final class e0_2 {
    public final Uri uri;
    public final String mimeType;
    public final String language;
    public final int selectionFlags;

    public e0_2(d0_2 builder) {
        this.uri = builder.b;
        this.mimeType = builder.c;
        this.language = builder.d;
        this.selectionFlags = builder.a;
    }
}
