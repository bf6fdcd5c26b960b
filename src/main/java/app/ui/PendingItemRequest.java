/*
 * Bundles an item, a PosterImage and a label into one value whose fields are set once in the
 * constructor.
 */
package app.ui;

public final class PendingItemRequest {
    public final HighlightSpec item;
    public final PosterImage source;
    public final String label;

    public PendingItemRequest(HighlightSpec item, PosterImage source, String label) {
        this.item = item;
        this.source = source;
        this.label = label;
    }
}
