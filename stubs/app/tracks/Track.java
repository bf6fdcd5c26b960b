// Stand-in for Media3's DefaultTrackSelector VideoTrackInfo (library not served; readable name in the first commit): only the members callers use.
package app.tracks;

public final class Track {
    public Object owner;
    /** within max constraints */
    public boolean desc;
    /** within renderer capabilities */
    public boolean isReady;
    public boolean primary;
    public boolean sortKey;
    public boolean hasExtra;
    public boolean hasAlt;
    public int altValue;
    public int modCount;
    public Integer title = 0;

    /** compareNonQualityPreferences: tracks within the renderer's capabilities first */
    public static int compareByQuality(Track a, Track b) {
        // Weighs only isReady; Media3's version also weighs max constraints and further
        // preferences.
        return Boolean.compare(a.isReady, b.isReady);
    }
}
