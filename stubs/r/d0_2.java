// Stand-in for Media3's MediaItem.SubtitleConfiguration.Builder (minified r.d0_2; library not served): only the members callers use.
package r;

import android.net.Uri;

public final class d0_2 {
    /** selectionFlags */
    public int a;
    /** uri */
    public Uri b;
    /** mimeType */
    public String c;
    /** language */
    public String d;
}
