// Stand-in for Media3's HLS playlist refresher (library not served; readable name in the first commit): only the members callers use.
package app.pathway;

import app.compat.ValueBox;

public final class PlaylistRefresher {
    public ValueBox holder;
}
