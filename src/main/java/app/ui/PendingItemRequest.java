package app.ui;

/**
 * Immutable holder of an item, a source and a label. None of the fields are ever reassigned.
 */
public final class PendingItemRequest {
    public final HighlightSpec item;
    public final PosterImage source;
    public final String label;

    public PendingItemRequest(HighlightSpec o1, PosterImage i8, String str) {
        item = o1;
        source = i8;
        label = str;
    }
}
