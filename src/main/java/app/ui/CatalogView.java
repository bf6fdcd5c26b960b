/*
 * Builds a screen with a grid RecyclerView that either searches the catalogue or browses one
 * series. With a null seriesKey it shows a search field; with a key it shows the series title.
 * load fetches pages from CatalogStore, loadFeed for a query and loadCategory for a series, and
 * passes the LoadCallback the generation and page number captured when the request was made.
 * cancelLoad increments generation and drops the request in flight. rebuildRows turns the loaded
 * items, the dub filter and the query state into the rows the adapter shows. loadMoreIfNeeded asks
 * for the next page once the last visible position nears the end of the rows.
 */
package app.ui;

import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import d2.ScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import l1.LoadCallback;

/**
 * Catalogue search or series browse screen with paged loading.
 */
public final class CatalogView {
    public final CatalogueView host;
    public final FrameLayout root;
    public final RecyclerView list;
    public final GridLayoutManager layoutManager;
    /**
     * Null means catalogue search. Any other value is the series key: the header shows a title
     * instead of a search box, and load calls loadCategory.
     */
    public final String seriesKey;
    public FrameLayout clearButton;
    public TextView dubToggle;        // French-dub filter chip, only created in French
    public final CatalogAdapter2 adapter;
    /**
     * The rows the adapter shows, rebuilt from scratch by rebuildRows. Besides result cards they
     * include section headers, chips, state and footer rows, each with a string key.
     */
    public final ArrayList<ItemInfo> rows = new ArrayList<>();
    /**
     * Loaded HighlightSpec results from every page so far, before the dub filter. They are cleared
     * on each reset load.
     */
    public final ArrayList items = new ArrayList();
    /**
     * Cleared together with items on each reset load.
     */
    public final HashSet seenIds = new HashSet();
    /**
     * The current search text. Empty means no search, which shows recent titles and genres.
     */
    public String query = "";
    public String pendingQuery = "";
    /**
     * 1-based number of the page to request next. A reset load sets it back to 1.
     */
    public int nextPage = 1;
    public int pageCount;
    public EditText searchField;
    /**
     * loading is true from the start of load until cancelLoad or the response. hasMore and
     * exhausted decide whether loadMoreIfNeeded may fetch another page.
     */
    public boolean hasMore, loading, exhausted;
    public CallbackDispatcher activeRequest;
    /**
     * Incremented by every cancelLoad. A load captures it so the response can be matched against
     * the current value.
     */
    public int generation;
    /**
     * Removed from host.mainHandler by cancelLoad so that a pending post does not run after the
     * load is cancelled.
     */
    public final SearchActionTask refreshTask = new SearchActionTask(this, 5);
    public boolean ready, dirty;

    /**
     * Builds the view tree. The header holds the back button and either the search box or the
     * series title, an optional dub chip row follows, and the grid list fills the remaining
     * height. It ends with rebuildRows so the initial rows are present before any load.
     */
    public CatalogView(CatalogueView host, String seriesKey) {
        this.host = host;
        adapter = new CatalogAdapter2(host, this, 0);
        this.seriesKey = seriesKey;
        root = new FrameLayout(host.activity);
        root.setBackgroundColor(0xFF0B0A10);
        root.setClickable(true);

        ViewGroup column = host.verticalLayout();
        LinearLayout header = host.horizontalLayout();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(host.dp(4), host.dp(6), host.dp(10), host.dp(6));
        header.addView(host.iconButton("back", TunnelHelper.useEnglish ? "Back" : "Retour", 0xFFF7F4FF, new ActionRunnable(host, 20)), new LinearLayout.LayoutParams(host.dp(48), host.dp(48)));
        // Search mode builds a rounded box with an icon, a single-line text field and a clear
        // button.
        if (seriesKey == null) {
            LinearLayout searchBox = host.horizontalLayout();
            searchBox.setGravity(Gravity.CENTER_VERTICAL);
            searchBox.setPadding(host.dp(12), 0, host.dp(2), 0);
            searchBox.setBackground(host.roundedBackground(0xFF15131D, 24, 0xFF2C2638));
            IconView2 searchIcon = new IconView2(host.activity, "search", 0xFFA9A1B8);
            searchBox.addView(searchIcon, new LinearLayout.LayoutParams(host.dp(20), host.dp(20)));
            searchField = new EditText(host.activity);
            searchField.setSingleLine(true);
            searchField.setTextSize(15);
            searchField.setTextColor(0xFFF7F4FF);
            searchField.setHintTextColor(0xFFA9A1B8);
            searchField.setHint(TunnelHelper.useEnglish ? "Titles, stories…" : "Titres, histoires…");
            searchField.setContentDescription(TunnelHelper.useEnglish ? "Search the catalogue" : "Rechercher dans le catalogue");
            searchField.setPadding(host.dp(10), 0, host.dp(4), 0);
            searchField.setBackgroundColor(0);
            searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            searchBox.addView(searchField, new LinearLayout.LayoutParams(0, host.dp(48), 1));
            clearButton = host.iconButton("close", TunnelHelper.useEnglish ? "Clear search" : "Effacer la recherche", 0xFFA9A1B8, new SearchActionTask(this, 6));
            // The clear button is hidden at first because the field starts empty.
            clearButton.setVisibility(View.GONE);
            searchBox.addView(clearButton, new LinearLayout.LayoutParams(host.dp(44), host.dp(44)));
            searchField.addTextChangedListener(new SearchTextWatcher(this));
            searchField.setOnEditorActionListener(new SearchEditorListener(this));
            // A weight of 1 with zero width lets the search box take the header width left over
            // after the 48dp back button.
            LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, host.dp(48), 1);
            searchParams.leftMargin = host.dp(2);
            header.addView(searchBox, searchParams);
        } else {
            // If CatalogStore has no category for the key, the title falls back to the raw key.
            Category series = CatalogStore.findCategory(seriesKey);
            String title = seriesKey;
            if (series != null) title = TunnelHelper.useEnglish ? series.labelEn : series.labelFr;
            TextView seriesTitle = host.label(title, 20, 0xFFF7F4FF, true);
            seriesTitle.setMaxLines(1);
            seriesTitle.setEllipsize(TextUtils.TruncateAt.END);
            seriesTitle.setPadding(host.dp(6), 0, 0, 0);
            header.addView(seriesTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        column.addView(header, new LinearLayout.LayoutParams(-1, -2));

        // The dub filter chip row exists only when the UI is not English, so dubToggle stays null
        // in English and rebuildRows skips restyling it.
        if (!TunnelHelper.useEnglish) {
            LinearLayout dubRow = host.horizontalLayout();
            dubRow.setPadding(host.dp(16), 0, host.dp(16), host.dp(4));
            dubToggle = host.createFilterChip(TunnelHelper.useEnglish ? "French dub only" : "VF uniquement", host.dubbedOnly, new SearchActionTask(this, 7));
            dubRow.addView(dubToggle, new LinearLayout.LayoutParams(-2, host.dp(48)));
            column.addView(dubRow, new LinearLayout.LayoutParams(-1, -2));
        }

        list = new RecyclerView(host.activity, null);
        list.setClipToPadding(false);
        list.setPadding(0, host.dp(6), 0, host.dp(28));
        list.setVerticalScrollBarEnabled(false);
        layoutManager = new GridLayoutManager(host.columnCount());
        layoutManager.K = new GridSpanSizeLookup(1, this);
        list.setLayoutManager(layoutManager);
        list.f(new GridSpacingDecoration(host, 1));
        // Enable stable ids on the adapter before it gets observers
        if (adapter.a.a()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        adapter.b = true;
        list.setAdapter(adapter);
        list.g(new ScrollListener(3, this));
        // Zero height with weight 1 makes the list take whatever height the header and chip row
        // leave.
        column.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        // In search mode the query is still empty here, so this shows recent titles and genre
        // chips; in series mode it shows the empty-state row.
        rebuildRows();
    }

    /** Cancels the active catalogue request. */
    public final void cancelLoad() {
        // Incrementing first means a response to the old request carries a smaller generation than
        // the view now holds.
        generation++;
        host.mainHandler.removeCallbacks(refreshTask);
        CallbackDispatcher previousRequest = activeRequest;
        CatalogueView.cancelRequest(previousRequest);
        activeRequest = null;
        // Clearing loading lets the next load(false) go ahead; without it paging would stay
        // blocked.
        loading = false;
    }

    /**
     * reset=true starts again from page 1 and cancels any request in flight. reset=false appends
     * the next page and is ignored while a load is running. Neither does anything once the host is
     * released.
     */
    public final void load(boolean reset) {
        CatalogStore repository = host.repository;
        if (host.released) return;
        if (!reset && loading) return;
        String seriesId = seriesKey;
        RecyclerView visibleList = list;
        if (reset) {
            cancelLoad();
            items.clear();
            seenIds.clear();
            nextPage = 1;
            hasMore = false;
            exhausted = false;
            pageCount = 0;
            // Nothing to fetch for an empty or too-short search
            if ((seriesId == null && query.isEmpty()) || isQueryTooShort()) {
                // Rebuilds rows so the cleared results disappear, then returns without a request;
                // an empty query shows recents and chips, a one-character query shows the state
                // row.
                rebuildRows();
                visibleList.c0();
                return;
            }
        }
        // Page and generation are captured now, so a response for, say, generation 3 and page 2
        // can be told apart from later requests.
        final int requestedPage = nextPage;
        final int requestGeneration = generation;
        loading = true;
        exhausted = false;
        pendingQuery = "";
        // On reset this shows the emptied list; otherwise the rows keep the items already loaded
        // while the next page is fetched.
        rebuildRows();
        if (reset) visibleList.c0();
        LoadCallback responseListener = new LoadCallback(this, requestGeneration, requestedPage, 4);
        // The returned handle is kept only if loading is still true and generation is unchanged.
        // If the response already arrived or the request was cancelled during this call, the
        // handle is dropped.
        CallbackDispatcher newRequest = seriesId == null ? repository.loadFeed(requestedPage, query, responseListener) : repository.loadCategory(requestedPage, seriesId, responseListener);
        // Only keep the request if it was not finished or cancelled meanwhile
        if (loading && requestGeneration == generation) activeRequest = newRequest;
    }

    /**
     * Requests the next page when the last visible position nears the end of the rows.
     */
    public final void loadMoreIfNeeded() {
        CatalogueView host = this.host;
        if (host.released) return;
        // Only the view currently installed as host.search loads more pages.
        if (host.search != this) return;
        // Another page is requested only when no load is running, the end has not been reached,
        // hasMore is set and at least one item is loaded.
        if (loading || exhausted || !hasMore || items.isEmpty()) return;
        // With the French-dub filter on, paging stops after three pages
        if (host.dubbedOnly && pageCount >= 3) return;
        GridLayoutManager layout = layoutManager;
        int last = layout.H0();
        // Loads once the last position is within F times three of the final row. For example, with
        // 60 rows and F equal to 2, position 53 or later triggers a load.
        if (last < 0 || last < rows.size() - 1 - layout.F * 3) return;
        load(false);
    }

    public final void rebuildRows() {
        ArrayList model = rows;
        model.clear();
        CatalogueView host = this.host;
        // The chip is restyled on every rebuild so it always matches host.dubbedOnly.
        if (dubToggle != null) host.styleChip(dubToggle, host.dubbedOnly);
        // Result mode applies to a series, or to a search with a non-empty query.
        if (seriesKey != null || !query.isEmpty()) {
            // A one-code-point query produces a single state row and no cards, even if items are
            // loaded.
            if (isQueryTooShort()) {
                model.add(new ItemInfo(host, 8, null, null, "state"));
            } else {
                ArrayList visibleItems = items;
                int itemCount = visibleItems.size();
                for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                    HighlightSpec item = (HighlightSpec) visibleItems.get(itemIndex);
                    // The dub filter only hides items here; they stay in items, so switching the
                    // filter off needs no reload.
                    if (host.dubbedOnly && !item.dubbed) continue;
                    model.add(new ItemInfo(host, 6, null, item, "card:" + CatalogueView.keyOf(item)));
                }
                // If no card passes the filter, a state row is shown; otherwise a footer row
                // follows the cards.
                if (model.isEmpty()) model.add(new ItemInfo(host, 8, null, null, "state"));
                else model.add(new ItemInfo(host, 7, null, null, "footer"));
            }
        } else {
            // Empty search: recent titles, newest first, then the genre chips
            ArrayList recent = new ArrayList(host.recentTitles.values());
            // Reversing the map's iteration order puts its last entry first.
            Collections.reverse(recent);
            if (!recent.isEmpty()) {
                model.add(new ItemInfo(host, 10, null, null, "section:recent"));
                int recentCount = recent.size();
                for (int recentIndex = 0; recentIndex < recentCount; recentIndex++) {
                    HighlightSpec item = (HighlightSpec) recent.get(recentIndex);
                    model.add(new ItemInfo(host, 6, null, item, "recent:" + CatalogueView.keyOf(item)));
                }
            }
            model.add(new ItemInfo(host, 10, null, null, "section:genres"));
            model.add(new ItemInfo(host, 4, null, null, "chips"));
            // The state row appears under the genre chips only when there are no recent titles.
            if (recent.isEmpty()) model.add(new ItemInfo(host, 8, null, null, "state"));
        }
        adapter.a.b();
    }

    public final boolean isQueryTooShort() {
        // True only for a query of exactly one code point, such as "é" or a single emoji, since
        // codePointCount counts a surrogate pair as one. An empty query is not too short.
        return !query.isEmpty() && query.codePointCount(0, query.length()) < 2;
    }

    /** Number of loaded items that pass the French-dub filter. */
    public final int countVisibleItems() {
        // Uses the same dub test as the card loop in rebuildRows, so in result mode it equals the
        // number of card rows.
        int visibleCount = 0;
        ArrayList visibleItems = items;
        int itemCount = visibleItems.size();
        for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
            HighlightSpec item = (HighlightSpec) visibleItems.get(itemIndex);
            if (host.dubbedOnly && !item.dubbed) continue;
            visibleCount++;
        }
        return visibleCount;
    }
}
