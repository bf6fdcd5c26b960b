/*
 * Wraps one numbered operation on a CatalogueView in a Runnable, so it can be posted to a handler
 * or run later; run() switches on the number and calls into the view. Many cases first check the
 * view's released flag and do nothing once it is set. Some cases post a further ActionRunnable
 * instead of doing the work inline: 5 posts 9 after running the store task, and 8 posts 11, so the
 * follow-up runs on a later turn of the main handler. Case 2 reposts the view's heroAdvance task
 * every 6000 ms while canAdvanceHero() holds.
 */
package app.ui;

import android.text.SpannableStringBuilder;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Runs one of the catalogue view's actions, chosen by number.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Fixed at construction; each value from 0 to 19 has its own case, and any other value closes
     * search.
     */
    public final int action;
    public final CatalogueView target;

    /**
     * Argument order is (view, number); for example new ActionRunnable(c, 9) refreshes the
     * progress-driven parts of the view when run.
     */
    public ActionRunnable(CatalogueView owner, int action) { this.action = action; this.target = owner; }

    @Override
    public final void run() {
        // The number picks one CatalogueView operation. Any number without its own case falls
        // through to closeSearch() (Back on the search screen).
        switch (action) {

        case 0: target.updateHeaderScrim(); break;
        case 1: {
            CatalogueView c = target;
            c.refreshIfStale();
            c.scheduleMidnightRefresh();
        } break;
        case 2: {
            CatalogueView c = target;
            // canAdvanceHero() gates both the scroll and the repost, so once it returns false the
            // 6-second loop stops by itself.
            if (c.canAdvanceHero()) {
                // Only step the carousel while it is idle.
                if (c.heroHolder.recycler.getScrollState()
                        == RecyclerView.SCROLL_STATE_IDLE) {
                    // Moves one item past the current position; for example, from position 4 it
                    // scrolls smoothly to 5.
                    c.heroHolder.recycler.smoothScrollToPosition(
                            c.heroHolder.getCurrentPosition() + 1);
                }
                // Reposted even when the carousel was busy and no step was taken, so a skipped
                // step is tried again 6000 ms later.
                c.mainHandler.postDelayed(c.heroAdvance, 6000L);
            }
        } break;
        case 3: target.maybeLoadMore(); break;
        // Rebuilds the lists for the current column count; skipped after release or while the
        // activity is in picture-in-picture mode.
        case 4: {
            CatalogueView c = target;
            if (!c.released && !c.activity.isInPictureInPictureMode()) {
                if (c.gridView != null) {
                    // The first visible position and the top edge of the first child are captured
                    // before the adapter swap so the scroll place can be restored; with no
                    // children the offset is 0.
                    int pos = c.gridLayoutManager.G0();
                    View first = c.gridView.getChildCount() > 0 ? c.gridView.getChildAt(0) : null;
                    int offset = first != null ? first.getTop() : 0;
                    c.gridLayoutManager.i1(c.columnCount());
                    c.heroHolder = null;
                    c.gridView.setAdapter(null);   // force full re-bind
                    c.gridView.getRecycledViewPool().a();
                    // Re-attaching the same adapter makes every item bind again under the new
                    // column count.
                    c.gridView.setAdapter(c.adapter);
                    // Restores the saved position with its pixel offset, for example position 12
                    // with offset -40 lands 40 px scrolled into item 12; position 0 is left as the
                    // fresh adapter places it.
                    if (pos > 0) {
                        c.gridLayoutManager.scrollToPositionWithOffset(pos, offset);
                    }
                }
                // The search list, when present, gets the same column count and a re-attached
                // adapter, but no scroll restore.
                if (c.search != null) {
                    c.search.layoutManager.i1(c.columnCount());
                    c.search.list.setAdapter(null);
                    c.search.list.setAdapter(c.search.adapter);
                }
                c.recycledViews.a();
                if (c.selectedItem != null) c.buildDetail(true);
            }
        } break;
        case 5: {
            CatalogueView c = target;
            // The store task runs synchronously here; action 9 is then posted so the progress UI
            // refresh happens on a later main-handler turn.
            c.storeTask.run();
            c.mainHandler.post(new ActionRunnable(c, 9));
        } break;
        case 6: {
            // Refresh the visible time labels in place instead of rebinding.
            CatalogueView c = target;
            if (!c.released) {
                // Iterates a copy of boundSlots, so changes to that collection during
                // updateTimeLabel() cannot disturb the loop.
                for (MediaCardHolder h : new ArrayList<>(c.boundSlots)) h.updateTimeLabel();
                if (c.selectedItem != null && c.detailMeta != null) {
                    SpannableStringBuilder m = CatalogueView.buildMetaLine(c.selectedItem, true);
                    c.detailMeta.setText(m);
                    // An empty meta line hides the view as GONE, so it takes no layout space.
                    c.detailMeta.setVisibility(m.length() > 0 ? View.VISIBLE : View.GONE);
                }
                if (c.heroHolder != null) {
                    // Only the carousel's currently attached children are visited, and only movie
                    // cards that hold an item get a rebuilt subtitle.
                    for (int i = 0; i < c.heroHolder.recycler.getChildCount(); i++) {
                        d2.i1_2 vh = c.heroHolder.recycler.H(
                                c.heroHolder.recycler.getChildAt(i));
                        if (vh instanceof MovieCardHolder && ((MovieCardHolder) vh).item != null) {
                            ((MovieCardHolder) vh).subtitle.setText(
                                    CatalogueView.buildMetaLine(((MovieCardHolder) vh).item, false));
                        }
                    }
                }
            }
        } break;
        case 7: {
            CatalogueView c = target;
            // The episodesLoading flag keeps a second load from starting while one is under way;
            // the previous failure state is cleared before anything is rebuilt.
            if (!c.released && c.selectedItem != null && !c.episodesLoading) {
                c.episodesLoading = true;
                c.episodesFailed = false;
                c.episodesErrorMessage = "";
                c.buildEpisodes();
                c.updatePlayButton();
                c.loadDetail();
            }
        } break;
        case 8: {
            CatalogueView c = target;
            // Defers action 11 to a later handler turn; case 11 checks released again because the
            // view can be released in between.
            if (!c.released) c.mainHandler.post(new ActionRunnable(c, 11));
        } break;
        case 9: {
            CatalogueView c = target;
            // Fetched before the released check so the store can still be closed once the view is
            // gone.
            final EntertainmentProgressStore s = c.progressStore();
            if (c.released) {
                if (s != null) s.close();
                break;
            }
            c.refreshContinueRail();
            // With a title open, progress is reapplied; episode selection is re-synced only when
            // episodesStale is false.
            if (c.selectedItem != null) { c.applyProgressSource(); if (!c.episodesStale) c.syncEpisodeSelection(); c.updatePlayButton(); c.updateEpisodeCells(); c.prefetchEpisode(); }
        } break;
        case 10: {
            CatalogueView c = target;
            if (!c.released) {
                c.reloadAll();
                // Set after reloadAll() is started; gridRefresher may be null, in which case only
                // the flag changes.
                c.homeRefreshing = true;
                if (c.gridRefresher != null) c.gridRefresher.setRefreshing(true);
            }
        } break;
        case 11: {
            CatalogueView c = target;
            if (!c.released) {
                // Pending-play fields go back to their idle values before the rail and episode
                // cells are refreshed below.
                c.watchStarted = false;
                c.pendingPlayTitle = null;
                c.pendingPlayEpisodes = null;
                c.preparingEpisode = false;
                // Image loading stays paused exactly when the view's stopped flag is set.
                c.imageLoader.setPaused(c.stopped);
                c.refreshContinueRail();
                if (c.selectedItem != null) {
                    c.syncEpisodeSelection();
                    c.updatePlayButton();
                    c.updateEpisodeCells();
                    c.prefetchEpisode();
                }
                c.refreshIfStale();
                c.scheduleHeroAdvance();
            }
        } break;
        case 12: {
            CatalogueView c = target;
            // With more pages available, paging restarts from zero; otherwise language mode is
            // switched off and nothing is loaded.
            if (c.hasMore) { c.pagesLoaded = 0; c.loadTitles(false); }
            else c.setLanguageMode(false);
        } break;
        // Cases 13 and 19 do the same thing.
        case 13: target.retryFailed(); break;
        case 14: target.loadTitles(false); break;
        case 15: {
            CatalogueView c = target;
            // Unlike case 14, resets the page count to zero before loading.
            c.pagesLoaded = 0;
            c.loadTitles(false);
        } break;
        case 16: target.openSearch(null); break;
        case 17: {
            CatalogueView c = target;
            // Nothing to refresh after release or without a selected title.
            if (c.released || c.selectedItem == null) break;
            // A load already under way is not restarted; the refresh is only finished.
            if (c.episodesLoading) { c.finishDetailRefresh(); break; }
            c.detailRefreshing = true;
            // Any in-flight detail request is cancelled and forgotten before the cached entry is
            // dropped and a new load begins.
            CatalogueView.cancelRequest(c.detailRequest);
            c.detailRequest = null;
            // Drop the cached detail entry of this title.
            String titleId = c.selectedItem.url;
            // The cache is shared, so removal happens under the repository lock; the key is "d:"
            // followed by the title's url.
            synchronized (c.repository.lock) {
                c.repository.cache.remove("d:" + titleId);
            }
            ViewCounter.recordView(c.activity, CatalogueView.lastPathSegment(c.selectedItem));
            // Similar titles are loaded again only when the rail does not exist yet or its state
            // is 3.
            if (c.similarRail == null || c.similarRail.state == 3) {
                c.loadSimilar();
                c.buildSimilar();
            }
            c.episodesLoading = true;
            c.episodesFailed = false;
            c.episodesErrorMessage = "";
            // Episode cells are built only when the list is empty; existing cells stay in place
            // during the refresh.
            if (c.episodes.isEmpty()) c.buildEpisodes();
            c.loadDetail();
        } break;
        case 18: target.closeDetail(); break;
        case 19: target.retryFailed(); break;
        default: target.closeSearch(); break;
        }
    }
}
