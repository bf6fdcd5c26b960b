/*
 * Receives one page's result or error for a CatalogView and applies it only if the load that
 * created it is still current. Both paths first go through finish, which checks the host's
 * released flag and compares the generation captured at construction with the screen's current
 * one. Only then does finish clear loading and activeRequest. Every page that is applied, whether
 * it succeeded or failed, ends in rebuildRows, so the list and footer redraw.
 */
package l1;

import app.ui.CatalogView;
import app.ui.CatalogueView;
import app.ui.HighlightSpec;
import app.ui.ListState;
import app.ui.ResultListener;

/**
 * Result of one page of the search / "See all" screen (CatalogView.load). Dropped when the host
 * is released or the screen's generation moved on (a newer load or a cancel).
 */
public final class LoadCallback implements ResultListener {
    public final CatalogView owner;
    public final int generation;
    public final int page;
    public final int kind;

    public LoadCallback(CatalogView owner, int generation, int page, int kind) {
        this.owner = owner;
        this.generation = generation;
        this.page = page;
        this.kind = kind;
    }

    /**
     * Returns false and changes nothing for a stale callback, so a newer load's loading flag and
     * activeRequest stay intact.
     */
    public boolean finish() {
        CatalogView screen = owner;
        if (screen.host.released || generation != screen.generation) {
            return false;
        }
        screen.loading = false;
        screen.activeRequest = null;
        return true;
    }

    @Override
    public void onResult(Object result) {
        if (!finish()) {
            return;
        }
        CatalogView screen = owner;
        ListState state = (ListState) result;
        // Each item must be a HighlightSpec, or the cast below throws.
        for (Object item : state.items) {
            // seenIds drops titles that a later page repeats.
            if (screen.seenIds.add(CatalogueView.keyOf((HighlightSpec) item))) {
                screen.items.add(item);
            }
        }
        // hasMore copies the result's dirty flag. nextPage follows the page this callback was made
        // for, not pageCount, so a callback for page 3 sets nextPage to 4.
        screen.hasMore = state.dirty;
        screen.nextPage = page + 1;
        screen.pageCount++;
        screen.rebuildRows();
    }

    @Override
    public void onError(String message) {
        if (!finish()) {
            return;
        }
        // exhausted marks the failed page; pendingQuery carries the message the footer shows.
        owner.exhausted = true;
        owner.pendingQuery = message;
        owner.rebuildRows();
    }
}
