/*
 * Called once for each JSON object found on a series page, in page order, and merges each object
 * into shared mutable state: the HighlightSpec result, the one-slot seriesName array and the
 * episodes map keyed by episode number. Every series field falls back to the value already in
 * result, so a missing key keeps whatever the caller or an earlier object set. Episode objects
 * only update entries already in the map; the reader never adds an episode.
 */
package i0;

import app.ui.CatalogStore;
import app.ui.HighlightSpec;
import app.ui.ListItem;

import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Reads a series page's flight data into the title being loaded (DispatchingCallback kind 5): the
 * object whose slug is the series' key gives its texts, poster, category, rating, languages, book
 * id and first serial; objects with an episode number and serial give each episode its serial.
 */
public final class SeriesPageReader implements Consumer<JSONObject> {
    public final HighlightSpec result;
    public final String seriesKey;
    /** One element, receives the series' name. */
    public final String[] seriesName;
    public final TreeMap<Integer, ListItem> episodes;
    public final boolean collectEpisodes;

    public SeriesPageReader(HighlightSpec result, String seriesKey, String[] seriesName, TreeMap<Integer, ListItem> episodes, boolean collectEpisodes) {
        this.result = result;
        this.seriesKey = seriesKey;
        this.seriesName = seriesName;
        this.episodes = episodes;
        this.collectEpisodes = collectEpisodes;
    }

    @Override
    public void accept(JSONObject object) {
        // An empty seriesKey never matches, so no object can then overwrite the series fields. An
        // object whose slug matches is never read as an episode, even if it has a number and a
        // serial.
        if (!seriesKey.isEmpty() && seriesKey.equals(object.optString("slug"))) {
            // The name goes into both seriesName[0] and result.title, so the caller can read it
            // once the reader has finished.
            seriesName[0] = object.optString("title", result.title);
            result.title = seriesName[0];
            result.synopsis = object.optString("synopsis", result.synopsis);
            String poster = CatalogStore.absoluteUrl(object.optString("poster", ""));
            // A missing or empty poster keeps the existing url, because absoluteUrl's result is
            // used only when it is non-empty.
            if (!poster.isEmpty()) result.posterUrl = poster;
            result.category = object.optString("genre", result.category);
            result.rating = object.optDouble("rating", result.rating);
            // Padding with spaces makes the codes match as whole words. "vostfr vf" becomes "
            // vostfr vf ", which contains both " vf " and " vostfr ", while "vostfr" alone does
            // not contain " vf ".
            String languages = " " + object.optString("languages", "") + " ";
            // The or-assignments only ever turn these flags on; a later object without the code
            // does not clear them.
            result.dubbed |= languages.contains(" vf ");
            result.subtitled |= languages.contains(" vostfr ");
            result.episodeCount = object.optInt("episodeCount", result.episodeCount);
            result.sourceId = object.optString("bookId", result.sourceId);
            result.episodeOffset = object.optInt("firstSerial", result.episodeOffset);
        } else if (collectEpisodes && object.has("number") && object.has("serial")) {
            ListItem episode = episodes.get(object.optInt("number"));
            // An episode number that is not in the map is ignored. A present episode whose serial
            // cannot be read as an int gets -1.
            if (episode != null) episode.selectedIndex = object.optInt("serial", -1);
        }
    }
}
