/*
 * Deferred runnable that scrolls a captured ScrollView back to a captured vertical offset, with x
 * fixed at 0.
 */
package app.tasks;

import android.widget.ScrollView;

import app.ui.CatalogueView;

/** Kind 1: puts the rebuilt title detail back at its earlier scroll position. */
public final class ViewTask implements Runnable {
    public final CatalogueView owner;
    public final ScrollView scroll;
    public final int scrollY;
    public final int kind;

    public ViewTask(CatalogueView owner, ScrollView scroll, int scrollY, int kind) {
        this.owner = owner;
        this.scroll = scroll;
        this.scrollY = scrollY;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Only while that scroll view is still the open detail's.
        if (!owner.released && owner.detailScroll == scroll) {
            scroll.scrollTo(0, scrollY);
        }
    }
}
