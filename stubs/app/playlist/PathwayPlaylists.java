// Stand-in for Media3's HLS per-variant playlist bundle (library not served; readable name in the first commit): only the members callers use.
package app.playlist;

import android.net.Uri;

import java.util.HashMap;

public final class PathwayPlaylists {
    public VariantEntry variant;
    public final HashMap<Uri, PlaylistLoader> loaders = new HashMap<>();
    public Object owner;

    public static void load(PathwayPlaylists playlists, Uri uri, boolean force) {
        PlaylistLoader loader = playlists.loaders.get(uri);
        if (loader != null) {
            loader.loadUri(uri);
        }
    }
}
