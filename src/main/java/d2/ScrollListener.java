/*
 * A RecyclerView scroll callback whose behaviour and owner type are both fixed by kind at
 * construction. onScrolled casts owner to the type that matches kind, so a mismatched pair throws
 * ClassCastException on the first scroll. Any kind other than 1 and 2 takes the search-results
 * path, and dx and dy are never read; each owner works from its own state.
 */
package d2;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.CarouselView;
import app.ui.CatalogView;
import app.ui.CatalogueView;
import app.ui.PageDotsView;

/**
 * The catalogue's scroll listener, chosen by kind: 1 fades the home header and pages the home grid,
 * 2 moves the hero carousel's dots to the page shown, 3 pages the search results.
 */
public final class ScrollListener extends ScrollCallback {
    public final int kind;
    public final Object owner;

    public ScrollListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        switch (kind) {
            case 1: {
                CatalogueView catalogue = (CatalogueView) owner;
                // Both calls run on every scroll step, so the header scrim follows the scroll
                // continuously, and the paging check runs each time as well.
                catalogue.updateHeaderScrim();
                catalogue.maybeLoadMore();
                return;
            }
            case 2: {
                CarouselView carousel = (CarouselView) owner;
                PageDotsView dots = carousel.scrollBar;
                int position = carousel.getCurrentPosition();
                // The carousel repeats its items, so the dot is the position folded back on the count.
                if (position >= 0 && dots.count > 0) dots.animateTo(position % dots.count);
                return;
            }
            default:
                ((CatalogView) owner).loadMoreIfNeeded();
        }
    }
}
