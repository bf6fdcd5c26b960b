/*
 * Multi-purpose callback whose meaning depends on the method called. onSeek treats target as the
 * player controller, run treats it as the detail view with value as a page index, and
 * suggestionsFor treats it as the home view. The one-argument constructor sets value and kind to
 * 0. suggestionsFor builds a title index, sorts its entries into three buckets by their relation
 * to the series, and fills a capped list with saved progress attached.
 */
package app.compat;

import android.view.View;

import java.util.ArrayList;

import app.index.IndexEntry;
import app.index.TitleIndex;
import app.ui.CatalogueView;
import app.ui.EntertainmentProgressStore;
import app.ui.HighlightSpec;
import app.ui.PendingItemRequest;
import app.ui.PlayerController;
import app.ui.PosterImage;

/**
 * Holds a target for three jobs: the player's seek-bar callback (target = PlayerController), an
 * episode page chip of the detail screen (kind 1, target = CatalogueView, value = page) and the
 * player's "Watch next" provider (target = CatalogueView).
 */
public final class PositionListener implements Runnable {
    public final Object target;
    public final int value;
    public final int kind;

    public PositionListener(Object target) {
        this(0, 0, target);
    }

    public PositionListener(int value, int kind, Object target) {
        this.value = value;
        this.kind = kind;
        this.target = target;
    }

    /** Seek-bar result (drag, tap or accessibility step): seeks the player when it holds the current episode, else keeps the position. */
    public void onSeek(long positionMs, boolean user) {
        PlayerController player = (PlayerController) target;
        // The time chip shown over the bar while dragging goes away with the seek.
        if (player.infoText != null) {
            player.infoText.setVisibility(View.GONE);
        }
        // The position is forwarded only when a player exists and holds the current episode, with
        // a negative drag clamped to 0. Otherwise only the stored position changes.
        y.w_2 current = player.player;
        if (current != null && player.isCurrentEpisodePlaying()) {
            current.i(5, Math.max(0L, positionMs));
        }
        // The position is stored either way, so updateProgressUi reads the new value. The hide
        // timer is then restarted.
        player.positionMs = PlayerController.clampToInt(positionMs);
        player.updateProgressUi();
        player.scheduleHideControls();
    }

    /** Kind 1: shows the chosen page of 30 episodes. */
    @Override
    public void run() {
        CatalogueView view = (CatalogueView) target;
        // Choosing the page already shown does nothing, so repeated taps rebuild no rows.
        if (view.selectedEpisodePage != value) {
            view.selectedEpisodePage = value;
            view.updatePageChips();
            view.buildEpisodeRows();
        }
    }

    /**
     * "Watch next" after the last episode of series: titles the home screen knows, similar ones
     * first, then those of its category, then the others, the series itself left out, at most 10.
     * Each carries its saved progress (or null) and its category key.
     */
    public ArrayList suggestionsFor(HighlightSpec series) {
        CatalogueView home = (CatalogueView) target;
        TitleIndex index = CatalogueView.buildTitleIndex(home, series);
        EntertainmentProgressStore store = home.progressStore();
        String key = CatalogueView.keyOf(series);
        ArrayList[] groups = {new ArrayList(), new ArrayList(), new ArrayList()};
        for (IndexEntry entry : index.entries.values()) {
            // The series itself is skipped by key. Each other entry goes to bucket 0 if similar,
            // to bucket 1 if its categories contain series.category, and to bucket 2 otherwise.
            if (!CatalogueView.keyOf(entry.item).equals(key)) {
                groups[entry.similar ? 0 : entry.categories.contains(series.category) ? 1 : 2].add(entry);
            }
        }
        ArrayList list = new ArrayList();
        for (ArrayList group : groups) {
            for (Object item : group) {
                // The size is checked before each add, so the list stops at exactly 10. For
                // example, with 4 similar and 8 same-category titles, all 4 and the first 6 of the
                // 8 are returned.
                if (list.size() >= 10) {
                    return list;
                }
                IndexEntry entry = (IndexEntry) item;
                // When there is no progress store, progress is null instead of failing.
                PosterImage progress = store == null ? null : store.get(entry.item.url);
                // The first category in insertion order is used. TitleIndex.add inserts the item's
                // own valid tag before any list key.
                String category = entry.categories.isEmpty() ? "" : entry.categories.iterator().next();
                list.add(new PendingItemRequest(entry.item, progress, category));
            }
        }
        return list;
    }

    /**
     * Called near the end of the last episode. The titles are already in memory, so there is
     * nothing to load ahead: suggestionsFor builds the list when the episode ends.
     */
    public void requestSuggestions(HighlightSpec series) {
    }
}
