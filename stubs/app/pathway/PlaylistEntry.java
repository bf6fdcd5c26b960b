// Stand-in for Media3's HLS playlist entry (library not served; readable name in the first commit): only the members callers use.
package app.pathway;

import android.net.Uri;

public final class PlaylistEntry {
    public Uri uri;
}
