// Stand-in for Media3's HLS media playlist loader; loads nothing (library not served; readable name in the first commit): only the members callers use.
package app.playlist;

import android.net.Uri;

import java.util.HashSet;

public final class PlaylistLoader {
    public final Object owner;
    public final Uri uri;
    public final HashSet<String> pathwayIds = new HashSet<>();
    public PlaylistTracker tracker;
    public boolean loadPending;
    public boolean forced;

    public PlaylistLoader(Object owner, Uri uri, String pathwayId) {
        this.owner = owner;
        this.uri = uri;
        pathwayIds.add(pathwayId);
    }

    public void loadUri(Uri uri) {
    }
}
