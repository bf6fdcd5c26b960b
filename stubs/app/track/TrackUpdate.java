// Stand-in for Media3's a track update (library not served; readable name in the first commit): only the members callers use.
package app.track;

public final class TrackUpdate {
}
