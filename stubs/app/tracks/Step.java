// Stand-in for Media3's DefaultTrackSelector ImageTrackInfo (library not served; readable name in the first commit): only the members callers use.
package app.tracks;

public final class Step {
    public int cost;
}
