/*
 * Listener for one series-detail load. Both outcomes first pass through finish, which drops stale
 * answers and clears the view's loading state. On success it installs the loaded title and
 * rebuilds the whole detail; on failure it records the message and rebuilds only the episode area
 * and play button.
 */
package app.detail;

import app.ui.CatalogueView;
import app.ui.HighlightSpec;
import app.ui.ResultListener;

/**
 * Result of a title's series page (CatalogueView.loadDetail): the full title with its episodes.
 * Dropped when the view is gone or another detail load started (sequence).
 */
public final class DetailCallback implements ResultListener {
    public CatalogueView owner;
    public int sequence;
    /** The title as it was when the load started. */
    public HighlightSpec title;

    public boolean finish() {
        CatalogueView view = owner;
        // A null selectedItem means the detail was closed, so a late answer does not reopen it.
        if (!CatalogueView.isAlive(view) || sequence != view.detailSequence || view.selectedItem == null) {
            return false;
        }
        view.detailRequest = null;
        view.episodesLoading = false;
        view.finishDetailRefresh();
        return true;
    }

    @Override
    public void onResult(Object result) {
        if (!finish()) {
            return;
        }
        CatalogueView view = owner;
        HighlightSpec detail = (HighlightSpec) result;
        view.episodesFailed = false;
        view.selectedItem = detail;
        // The loaded title replaces any earlier copy in recentTitles under the same key.
        view.recentTitles.put(CatalogueView.keyOf(detail), detail);
        view.episodes = CatalogueView.episodesOf(detail);
        // The episode selection is cleared before the rebuild, because episodes has just been
        // replaced.
        view.selectEpisode(null);
        view.buildDetail(true);
        view.prefetchEpisode();
    }

    @Override
    public void onError(String message) {
        if (!finish()) {
            return;
        }
        owner.episodesFailed = true;
        owner.episodesErrorMessage = message;
        owner.buildEpisodes();
        owner.updatePlayButton();
    }
}
