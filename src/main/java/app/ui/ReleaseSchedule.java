/*
 * Two static helpers: nextReleaseAt gives a series' release time in milliseconds, and format
 * divides by 1000 because UpdateHelper.formatDateTime is handed seconds.
 */
package app.ui;

/** Next-episode release of a series, for the "Watch next" subtitles. */
public final class ReleaseSchedule {
    /**
     * Time of the next episode in ms since the epoch, 0 when unknown. The catalogue site lists no
     * release dates, so every series is unknown and the subtitle falls back to its category.
     */
    public static long nextReleaseAt(HighlightSpec series) {
        return 0L;
    }

    public static String format(long releaseAtMs) {
        return UpdateHelper.formatDateTime(releaseAtMs / 1000L);
    }
}
