/*
 * Mutable record of one title. item is fixed at creation, while the flags and categories fill in
 * as the index meets the title in more lists. categories keeps insertion order and holds no
 * duplicates.
 */
package app.index;

import app.ui.HighlightSpec;

import java.util.LinkedHashSet;

/** One title of a TitleIndex and what is known of it from the home screen. */
public final class IndexEntry {
    public final HighlightSpec item;
    public boolean featured;
    public boolean similar;
    /** In a top list (popular). */
    public boolean top;
    public final LinkedHashSet<String> categories = new LinkedHashSet<>();
    public long viewCount;

    public IndexEntry(HighlightSpec item) {
        this.item = item;
    }
}
