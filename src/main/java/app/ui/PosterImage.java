/*
 * Mutable progress record: strings start empty and numbers at zero, so a new instance means an
 * unwatched series. positionMs within durationMs gives how far the last episode got.
 */
package app.ui;

/** Watch progress of one series (its last episode), as EntertainmentProgressStore keeps it. */
public final class PosterImage {
    /** The store's key. */
    public String seriesPageUrl = "";
    public String seriesTitle = "";
    public String posterUrl = "";
    public String episodePageUrl = "";
    public String episodeTitle = "";
    public String genre = "";
    public String bookId = "";
    public int episodeNumber;
    public int positionMs;
    public int durationMs;
    public int firstSerial;
    public int episodeCount;
    public long updatedAtMs;
    public boolean completed;
    public boolean dubbed;
}
