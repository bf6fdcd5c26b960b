// Stand-in for Media3's DefaultTrackSelector AudioTrackInfo (library not served; readable name in the first commit): only the members callers use.
package app.tracks;

public final class Lane implements Comparable<Lane> {
    public int score;

    public int compareWith(Lane other) {
        return Integer.compare(score, other.score);
    }

    @Override
    public int compareTo(Lane other) {
        // Compares one score only; Media3's AudioTrackInfo weighs several preferences in turn.
        return compareWith(other);
    }
}
