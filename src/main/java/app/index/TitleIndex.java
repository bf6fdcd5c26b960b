/*
 * Deduplicating index keyed by CatalogueView.keyOf. add creates an entry on first sight and merges
 * categories on later sightings. addAll feeds plain lists, and addCategory also tags each entry
 * with the list key and the top flag. The map iterates in order of first sighting.
 */
package app.index;

import app.ui.CatalogueView;
import app.ui.HighlightSpec;
import app.ui.SearchUtils;

import java.util.Collection;
import java.util.LinkedHashMap;

/** The titles the home screen knows, one entry per title key, for recommendations. */
public final class TitleIndex {
    public final int kind;
    public final LinkedHashMap<String, IndexEntry> entries = new LinkedHashMap<>();

    public TitleIndex(int kind) {
        this.kind = kind;
    }

    /** The entry of item, made on first sight; null for a title without a key. */
    public IndexEntry add(HighlightSpec item) {
        String key = item == null ? "" : CatalogueView.keyOf(item);
        if (key.isEmpty()) {
            return null;
        }
        // A later duplicate keeps the first HighlightSpec as entry.item and only adds its
        // category.
        IndexEntry entry = entries.get(key);
        if (entry == null) {
            entries.put(key, entry = new IndexEntry(item));
        }
        if (SearchUtils.isValidTag(item.category)) {
            entry.categories.add(item.category);
        }
        return entry;
    }

    public void addAll(Collection items) {
        if (items != null) {
            for (Object item : items) {
                add((HighlightSpec) item);
            }
        }
    }

    /** Titles of one category list; top marks a ranking such as the popular rail. */
    public void addCategory(String key, Collection items, boolean top) {
        if (items == null) {
            return;
        }
        for (Object item : items) {
            IndexEntry entry = add((HighlightSpec) item);
            if (entry != null) {
                // The flag is OR-assigned, so once any list marks an entry top it stays top. For
                // example, adding the popular list and then the romance list leaves top true.
                entry.top |= top;
                if (SearchUtils.isValidTag(key)) {
                    entry.categories.add(key);
                }
            }
        }
    }
}
