package app.ui;

import android.text.SpannableStringBuilder;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Runs one of the catalogue view's actions, chosen by number.
 */
public final class ActionRunnable implements Runnable {
    public final int action;
    public final CatalogueView target;

    public ActionRunnable(CatalogueView owner, int action) { this.action = action; this.target = owner; }

    @Override
    public final void run() {
        // The number picks one CatalogueView operation. Any number without its own case falls
        // through to resetState().
        switch (action) {

        case 0: target.updateHeaderFade(); break;
        case 1: {
            CatalogueView c = target;
            c.refreshIfStale();
            c.scheduleMidnightRefresh();
        } break;
        case 2: {
            CatalogueView c = target;
            if (c.canAutoAdvance()) {
                // Only step the carousel while it is idle.
                if (c.carousel.recycler.getScrollState()
                        == RecyclerView.SCROLL_STATE_IDLE) {
                    c.carousel.recycler.smoothScrollToPosition(
                            c.carousel.getCurrentPosition() + 1);
                }
                // The next step is re-posted even when a scroll was skipped because the carousel
                // was moving. Auto-advance stops only once canAutoAdvance() returns false.
                c.mainHandler.postDelayed(c.heroAdvance, 6000L);
            }
        } break;
        case 3: target.loadNextPageIfNeeded(); break;
        case 4: {
            CatalogueView c = target;
            // Relayout is skipped after release and while in picture-in-picture mode.
            if (!c.released && !c.activity.isInPictureInPictureMode()) {
                if (c.gridView != null) {
                    // The first position and its pixel offset are captured before the adapter
                    // swap, so the scroll can be restored after the column count changes. The
                    // offset is 0 when the grid has no children.
                    int pos = c.gridLayoutManager.G0();
                    View first = c.gridView.getChildCount() > 0 ? c.gridView.getChildAt(0) : null;
                    int offset = first != null ? first.getTop() : 0;
                    c.gridLayoutManager.i1(c.columnCount());
                    c.carousel = null;
                    c.gridView.setAdapter(null);   // force full re-bind
                    c.gridView.getRecycledViewPool().a();
                    c.gridView.setAdapter(c.adapter);
                    // Only a positive position is restored. At 0 or below, the grid keeps the
                    // scroll state the re-bind gives it.
                    if (pos > 0) {
                        c.gridLayoutManager.scrollToPositionWithOffset(pos, offset);
                    }
                }
                if (c.detailOverlay != null) {
                    c.detailOverlay.layoutManager.i1(c.columnCount());
                    c.detailOverlay.list.setAdapter(null);
                    c.detailOverlay.list.setAdapter(c.detailOverlay.adapter);
                }
                c.recycledViews.a();
                if (c.currentTitle != null) c.buildDetailView(true);
            }
        } break;
        case 5: {
            CatalogueView c = target;
            c.storeTask.run();
            // storeTask runs on the current thread. Action 9 is then posted to the main handler,
            // so the rails reload after the store work has finished.
            c.mainHandler.post(new ActionRunnable(c, 9));
        } break;
        case 6: {
            // Refresh the visible time labels in place instead of rebinding.
            CatalogueView c = target;
            if (!c.released) {
                // This iterates a copy, so changes to boundHolders during the loop cannot throw
                // ConcurrentModificationException.
                for (MediaCardHolder h : new ArrayList<>(c.boundHolders)) h.updateTimeLabel();
                if (c.currentTitle != null && c.detailMeta != null) {
                    SpannableStringBuilder m = CatalogueView.buildMetaText(c.currentTitle, true);
                    c.detailMeta.setText(m);
                    // Empty meta text hides the label rather than leaving a blank line.
                    c.detailMeta.setVisibility(m.length() > 0 ? View.VISIBLE : View.GONE);
                }
                if (c.carousel != null) {
                    for (int i = 0; i < c.carousel.recycler.getChildCount(); i++) {
                        RecyclerView.ViewHolder vh = c.carousel.recycler.H(
                                c.carousel.recycler.getChildAt(i));
                        if (vh instanceof MovieCardHolder && ((MovieCardHolder) vh).item != null) {
                            ((MovieCardHolder) vh).subtitle.setText(
                                    CatalogueView.buildMetaText(((MovieCardHolder) vh).item, false));
                        }
                    }
                }
            }
        } break;
        case 7: {
            CatalogueView c = target;
            // The episodesLoading flag is set before loadDetail(), so a second request cannot
            // start while one is running.
            if (!c.released && c.currentTitle != null && !c.episodesLoading) {
                c.episodesLoading = true;
                c.episodesFailed = false;
                c.episodesErrorMessage = "";
                c.buildEpisodesSection();
                c.updatePlayButton();
                c.loadDetail();
            }
        } break;
        case 8: {
            CatalogueView c = target;
            // This does not run action 11 directly. It posts it, so it runs on a later turn of the
            // main loop.
            if (!c.released) c.mainHandler.post(new ActionRunnable(c, 11));
        } break;
        case 9: {
            CatalogueView c = target;
            final EntertainmentProgressStore s = c.getStore();
            // After release only the store is closed, and no UI is touched.
            if (c.released) {
                if (s != null) s.close();
                break;
            }
            c.reloadRails();
            if (c.currentTitle != null) { c.mergeTitleDetails(); if (!c.episodesStale) c.refreshSelectedEpisode(); c.updatePlayButton(); c.bindCards(); c.reportProgress(); }
        } break;
        case 10: {
            CatalogueView c = target;
            if (!c.released) {
                c.reloadAll();
                c.refreshing = true;
                if (c.gridRefresher != null) c.gridRefresher.setRefreshing(true);
            }
        } break;
        case 11: {
            CatalogueView c = target;
            if (!c.released) {
                c.watchStarted = false;
                c.pendingTitle = null;
                c.playlist = null;
                c.preparingEpisode = false;
                c.imageLoader.setPaused(c.stopped);
                c.reloadRails();
                if (c.currentTitle != null) {
                    c.refreshSelectedEpisode();
                    c.updatePlayButton();
                    c.bindCards();
                    c.reportProgress();
                }
                c.refreshIfStale();
                c.scheduleHeroAdvance();
            }
        } break;
        case 12: {
            CatalogueView c = target;
            if (c.hasMore) { c.pagesLoaded = 0; c.loadTitles(false); }
            else c.setDubbedOnly(false);
        } break;
        case 13: target.clearLoadingStates(); break;
        case 14: target.loadTitles(false); break;
        case 15: {
            CatalogueView c = target;
            c.pagesLoaded = 0;
            c.loadTitles(false);
        } break;
        case 16: target.showDetailOverlay(null); break;
        case 17: {
            CatalogueView c = target;
            if (c.released || c.currentTitle == null) break;
            // A refresh asked for during an episode load is consumed, and no second load is
            // started.
            if (c.episodesLoading) { c.consumeRefreshRequest(); break; }
            c.refreshRequested = true;
            CatalogueView.cancelRequest(c.detailRequest);
            c.detailRequest = null;
            // Drop the cached detail entry of this title.
            String titleId = c.currentTitle.id;
            synchronized (c.repository.lock) {
                // Detail entries are cached under "d:" + id. Removal holds the repository lock
                // like other cache users.
                c.repository.cache.remove("d:" + titleId);
            }
            ViewCounter.recordView(c.activity, CatalogueView.lastPathSegment(c.currentTitle));
            // The similar rail is reloaded only when it is absent or in state 3.
            if (c.similarRail == null || c.similarRail.state == 3) {
                c.loadSimilarRail();
                c.buildSimilarSection();
            }
            c.episodesLoading = true;
            c.episodesFailed = false;
            c.episodesErrorMessage = "";
            // The episodes section is built only when no episodes are held, so existing rows stay
            // on screen during the reload.
            if (c.episodes.isEmpty()) c.buildEpisodesSection();
            c.loadDetail();
        } break;
        case 18: target.reloadCatalog(); break;
        case 19: target.clearLoadingStates(); break;
        default: target.resetState(); break;
        }
    }
}
