/*
 * Listener for one page of the home grid. finish checks that the view is alive and the token is
 * current, then clears the loading flags and the pull-to-refresh spinner. onResult removes
 * duplicates and appends the page; onError marks the feed failed. Both end by refreshing the rows.
 */
package app.feed;

import app.ui.CatalogueView;
import app.ui.HighlightSpec;
import app.ui.ListState;
import app.ui.ResultListener;

import java.util.ArrayList;

/**
 * Result of one page of the home grid (CatalogueView.loadTitles). Dropped when the view is gone or
 * token no longer equals its pageToken (a newer load started).
 */
public final class FeedCallback implements ResultListener {
    public final CatalogueView owner;
    public final int token;
    public final int page;
    public final int kind;

    public FeedCallback(CatalogueView owner, int token, int page, int kind) {
        this.owner = owner;
        this.token = token;
        this.page = page;
        this.kind = kind;
    }

    public boolean finish() {
        CatalogueView view = owner;
        // An ignored answer leaves loading and pageRequest untouched, so they stay with the newer
        // request.
        if (!CatalogueView.isAlive(view) || token != view.pageToken) {
            return false;
        }
        view.loading = false;
        view.pageRequest = null;
        view.homeRefreshing = false;
        if (view.gridRefresher != null) {
            view.gridRefresher.setRefreshing(false);
        }
        return true;
    }

    @Override
    public void onResult(Object result) {
        if (!finish()) {
            return;
        }
        CatalogueView view = owner;
        ListState state = (ListState) result;
        // Titles already in the grid are skipped, so overlapping pages add no duplicates.
        ArrayList batch = new ArrayList();
        for (Object item : state.items) {
            // This also drops repeats within the same page, because each add registers the key
            // before the next item is checked.
            if (view.seenKeys.add(CatalogueView.keyOf((HighlightSpec) item))) {
                batch.add(item);
            }
        }
        // The same deduplicated batch feeds the loaded list, the recommendation history, the
        // filtered list and the rails, which keeps all four in step.
        view.loadedTitles.addAll(batch);
        view.recommendationBatches.add(batch);
        view.addFilteredTitles(batch);
        view.insertRailItems(batch, false);
        // dirty is set by the parser when a next-page link exists. nextPage follows the page that
        // answered; for example, page 2 gives 3.
        view.hasMore = state.dirty;
        view.nextPage = page + 1;
        // Pages after the first count toward the dubbed-only limit of three.
        if (page > 1) {
            view.pagesLoaded++;
        }
        if (page == 1) {
            view.rebuildHero();
        }
        view.refreshRows();
    }

    @Override
    public void onError(String message) {
        if (!finish()) {
            return;
        }
        owner.feedFailed = true;
        // As for rails, query holds the message the state row shows.
        owner.query = message;
        owner.refreshRows();
    }
}
