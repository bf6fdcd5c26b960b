// Stand-in for Media3's DefaultTrackSelector TextTrackInfo (library not served; readable name in the first commit): only the members callers use.
package app.tracks;

public final class Segment {
    public int score;

    public int compareWith(Segment other) {
        return Integer.compare(score, other.score);
    }
}
