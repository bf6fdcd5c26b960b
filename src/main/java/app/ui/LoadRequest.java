/*
 * Serves two unrelated uses through shared fields. With the integer constructors it generates ids:
 * idPrefix holds a prefix string and advanceId writes each next id into target. With the
 * CatalogueView constructor, idPrefix holds the PageState and target holds the view, and onResult
 * or onError apply a finished page load to them. Each method casts these fields for its own use,
 * so it only works on an instance built by the matching constructor.
 */
package app.ui;

import app.compat.PlayerEventTask;

import java.util.ArrayList;

public final class LoadRequest implements ResultListener {
    public final Object idPrefix;
    public int pageIndex;
    public final int baseId;
    public Object target;
    public final int stride;

    public LoadRequest(int baseId, int stride) {
        this(Integer.MIN_VALUE, baseId, stride);
    }

    @Override
    public void onResult(Object result) {
        ListState listState = (ListState) result;
        PageState pageState = (PageState) this.idPrefix;
        CatalogueView catalogueView = (CatalogueView) this.target;
        if (CatalogueView.isAlive(catalogueView)) {
            int generation = pageState.generation;
            ArrayList pageItems = pageState.items;
            if (this.baseId == generation) {
                pageState.request = null;
                pageState.loading = false;
                pageState.state = 2;
                boolean hasMore = false;
                int size = pageItems.size();
                if (listState != null) {
                    ArrayList items = listState.items;
                    int count = items.size();
                    for (int index = 0; index < count; index++) {
                        HighlightSpec item = (HighlightSpec) items.get(index);
                        // seenKeys keeps out items already on the page.
                        if (pageState.seenKeys.add(CatalogueView.keyOf(item))) {
                            pageItems.add(item);
                        }
                    }
                }
                // A null or non-dirty result moves to the next DUBBED_SOURCES index with
                // retryCount 1, or sets -1 after the last index. With three sources, pageIndex 0
                // sets loadAttempts to 1, while pageIndex 2 ends paging. A dirty result sets
                // retryCount to stride + 1.
                if (listState == null || !listState.dirty) {
                    int nextPage = this.pageIndex + 1;
                    if (nextPage < CatalogStore.DUBBED_SOURCES.length) {
                        pageState.loadAttempts = nextPage;
                        pageState.retryCount = 1;
                    } else {
                        pageState.retryCount = -1;
                    }
                } else {
                    pageState.retryCount = this.stride + 1;
                }
                if (pageState.retryCount > 0) {
                    hasMore = true;
                }
                pageState.loaded = hasMore;
                // On a non-appending first load where the page was empty before this result, the
                // view's loadedTitles are inserted instead.
                if (!pageState.appending && this.stride <= 1 && size == 0 && !catalogueView.loadedTitles.isEmpty()) {
                    catalogueView.insertRailItems(catalogueView.loadedTitles, false);
                    catalogueView.refreshRows();
                } else if (pageItems.isEmpty() && !pageState.loaded) {
                    catalogueView.refreshRows();
                } else {
                    pageState.cancelLoad();
                }
                // Fewer than four new items: request the next page right away.
                if (pageItems.size() - size < 4 && pageState.loaded && pageState.paused) {
                    catalogueView.mainHandler.post(new PlayerEventTask(this, pageState, 29));
                }
                catalogueView.notifyPlayerFeatured();
            }
        }
    }

    /**
     * The first call yields baseId and later calls add stride: prefix 7, base 10 and stride 5 give
     * 7/10, then 7/15.
     */
    public void advanceId(){
        pageIndex = pageIndex==Integer.MIN_VALUE?baseId:pageIndex+stride;
        target = (String) idPrefix + pageIndex;
    }

    /**
     * Throws until advanceId has run at least once.
     */
    public void checkIdGenerated() {
        if(pageIndex == Integer.MIN_VALUE) {
            throw new IllegalStateException("generateNewId() must be called before retrieving ids.");
        }
    }

    @Override
    public void onError(String error) {
        PageState pageState = (PageState) this.idPrefix;
        if (CatalogueView.isAlive((CatalogueView) this.target) && this.baseId == pageState.generation) {
            pageState.request = null;
            pageState.loading = false;
            if (pageState.items.isEmpty()) {
                pageState.state = 3;
                pageState.query = error;
            }
            pageState.loaded = false;
            pageState.cancelLoad();
        }
    }

    public LoadRequest(int prefixId, int baseId, int stride) {
        // Integer.MIN_VALUE means no prefix, so ids are bare numbers.
        this.idPrefix = prefixId != Integer.MIN_VALUE ? prefixId+"/" : "";
        this.baseId = baseId;
        this.stride = stride;
        this.pageIndex = Integer.MIN_VALUE;
        this.target = "";
    }

    public LoadRequest(CatalogueView catalogueView, int baseId, PageState pageState, int stride, int pageIndex) {
        this.target = catalogueView;
        this.baseId = baseId;
        this.idPrefix = pageState;
        this.stride = stride;
        this.pageIndex = pageIndex;
    }
}
