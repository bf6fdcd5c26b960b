/*
 * Applies the outcome of one list load to a CatalogueView, either a result or an error. Each
 * outcome counts only if the view is still alive and requestId still equals the page state's
 * generation, so responses from superseded loads are dropped. Mode 0 refills a rail's items, caps
 * and dedupes them, and then rebuilds the similar or featured sections. Any other mode replaces
 * owner.candidateTitles, marks the rails ready and rebuilds the featured rail. Both callbacks
 * clear state.request once a response is accepted.
 */
package app.ui;

import java.util.ArrayList;
import java.util.HashSet;

public final class ListLoadCallback implements ResultListener {
    public final PageState state;
    public final CatalogueView owner;
    public final int requestId;
    /**
     * 0 selects the rail-filling path; any other value takes the candidate-titles path in both
     * callbacks.
     */
    public final int mode;

    public ListLoadCallback(CatalogueView owner, int requestId, PageState state, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.requestId = requestId;
        this.state = state;
    }

    @Override
    public final void onResult(Object result) {
        switch (mode) {
            case 0: {
                ListState listState = (ListState) result;
                PageState state = this.state;
                CatalogueView owner = this.owner;
                // A response that arrives after the view is gone is ignored.
                if (!CatalogueView.isAlive(owner)) {
                    return;
                }
                int requestId = this.requestId;
                int generation = state.generation;
                HashSet seenKeys = state.seenKeys;
                int kind = state.kind;
                ArrayList items = state.items;
                // Only the latest request for this state applies; an older requestId means a newer
                // load superseded it, so its result is dropped.
                if (requestId == generation) {
                    state.request = null;
                    // A null result is treated as an empty list, so the rail is cleared rather
                    // than left showing old items.
                    ArrayList newItems = listState == null ? new ArrayList() : listState.items;
                    owner.insertRailItems(newItems, "newly-added".equals(state.key));
                    items.clear();
                    seenKeys.clear();
                    // Kind 2 rails hold up to 10 items and others up to 24; for example, 30
                    // filtered titles on a kind-2 rail keep the first 10 distinct ones.
                    int limit = kind == 2 ? 10 : 24;
                    ArrayList filtered = CatalogStore.filterTitles(newItems, !TunnelHelper.useEnglish);
                    int size = filtered.size();
                    for (int index = 0; index < size; index++) {
                        HighlightSpec highlightSpec = (HighlightSpec) filtered.get(index);
                        if (items.size() >= limit) {
                            break;
                        } else if (kind != 4 || owner.selectedItem == null || highlightSpec.url == null || !highlightSpec.url.equals(owner.selectedItem.url)) {
                            // keyOf values dedupe entries, and a repeated key does not count
                            // toward the limit.
                            if (seenKeys.add(CatalogueView.keyOf(highlightSpec))) {
                                items.add(highlightSpec);
                            }
                        }
                    }
                    // loaded is true only when a result arrived and its dirty flag was set.
                    state.loaded = listState != null && listState.dirty;
                    state.state = 2;
                    owner.notifyPlayerFeatured();
                    // Kind 4 stops after rebuilding the similar section; the steps below apply
                    // only to other kinds.
                    if (kind == 4) {
                        owner.buildSimilar();
                        return;
                    }
                    if (state == owner.newlyAddedRail) {
                        CatalogueView.buildFeaturedRail(owner);
                    }
                    // An empty rail triggers a row refresh instead of cancelLoad.
                    if (items.isEmpty()) {
                        owner.refreshRows();
                        return;
                    }
                    state.cancelLoad();
                    return;
                }
                return;
            }
            default: {
                ListState listState = (ListState) result;
                CatalogueView owner = this.owner;
                boolean active = CatalogueView.isAlive(owner);
                ArrayList candidates = owner.candidateTitles;
                if (!active) {
                    return;
                }
                // Uses the same staleness check as mode 0; the candidate list is replaced
                // wholesale and left empty on a null result.
                if (this.requestId == this.state.generation) {
                    this.state.request = null;
                    candidates.clear();
                    if (listState != null) {
                        candidates.addAll(listState.items);
                    }
                    owner.insertRailItems(candidates, true);
                    owner.railsReady = true;
                    CatalogueView.buildFeaturedRail(owner);
                    return;
                }
                return;
            }
        }
    }

    @Override
    public final void onError(String message) {
        switch (mode) {
            case 0: {
                CatalogueView owner = this.owner;
                if (!CatalogueView.isAlive(owner)) {
                    return;
                }
                int requestId = this.requestId;
                PageState state = this.state;
                // On error the message is kept in state.query and the state moves to 3, whereas
                // success sets it to 2.
                if (requestId == state.generation) {
                    state.request = null;
                    state.state = 3;
                    state.query = message;
                    if (state.kind == 4) {
                        owner.buildSimilar();
                    } else {
                        if (state == owner.newlyAddedRail) {
                            CatalogueView.buildFeaturedRail(owner);
                        }
                        state.cancelLoad();
                    }
                }
                return;
            }
            default: {
                CatalogueView owner = this.owner;
                if (!CatalogueView.isAlive(owner)) {
                    return;
                }
                // On error the candidates are cleared but railsReady is still set, so the featured
                // rail build goes ahead without them.
                if (this.requestId == this.state.generation) {
                    this.state.request = null;
                    owner.candidateTitles.clear();
                    owner.railsReady = true;
                    CatalogueView.buildFeaturedRail(owner);
                    return;
                }
                return;
            }
        }
    }
}
