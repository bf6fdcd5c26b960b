/*
 * Mutable holder filled from listing and detail pages. Text fields start as empty strings, so
 * readers need no null checks, while a NaN rating, an episodeOffset of -1 and a null episodes list
 * mark values not yet known.
 */
package app.ui;

import java.util.ArrayList;

/** A catalogue title (series): what the home rails, the grid, search and the detail screen show. */
public final class HighlightSpec {
    /** Series page, e.g. https://dramenia.com/fr/serie/slug; also the title's key. */
    public String url = "";
    public String title = "";
    /** Short line under the title on cards. */
    public String overview = "";
    /** Full description on the detail screen. */
    public String synopsis = "";
    public String posterUrl = "";
    /** Category key (see CatalogStore.CATEGORIES). */
    public String category = "";
    /** Episode page to open first, when the listing names one. */
    public String episodeUrl = "";
    /** ListItem episodes, filled by the detail page. */
    public ArrayList episodes;
    public int episodeCount;
    /**
     * NaN means the listing gave no rating; test it with Double.isNaN, since NaN never equals
     * itself.
     */
    public double rating = Double.NaN;
    /** French dub (VF). */
    public boolean dubbed;
    /** French subtitles (VOSTFR). */
    public boolean subtitled;
    /** The site's book id, used by the episode-source API. */
    public String sourceId = "";
    /** Serial of episode 1 at the episode-source API; -1 while unknown. */
    public int episodeOffset = -1;
}
