// Stand-in for Media3's DefaultHlsPlaylistTracker (library not served; readable name in the first commit): only the members callers use.
package app.playlist;

import android.net.Uri;

import java.util.HashMap;

public final class PlaylistTracker {
    public final HashMap<Object, Object> bundlesByUri = new HashMap<>();
    public Uri primaryUri;
}
