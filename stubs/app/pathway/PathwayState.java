// Stand-in for Media3's HLS playlist tracker holder (library not served; readable name in the first commit): only the members callers use.
package app.pathway;

import app.playlist.PlaylistTracker;

public final class PathwayState {
    public PlaylistTracker tracker;
}
