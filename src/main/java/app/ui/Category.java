/*
 * Immutable triple: the key and both labels are final and set only by the constructor, which
 * accepts any value, null included.
 */
package app.ui;

/** A catalogue category: its key in the site's addresses and its French and English labels. */
public final class Category {
    public final String key;
    public final String labelFr;
    public final String labelEn;

    public Category(String key, String labelFr, String labelEn) {
        this.key = key;
        this.labelFr = labelFr;
        this.labelEn = labelEn;
    }
}
