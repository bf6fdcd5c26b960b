/*
 * Feeds a list from either a catalog of rows or one rail of cards: a() counts cells, c() maps a
 * position to a view type, e() builds a holder for that type, d() fills it and h() clears a card
 * when its holder is recycled. For kind 0 a row's index is its view type and binding branches on
 * the holder class. For rails, a() and c() both read items, state, loading and loaded, so a change
 * to one rule needs the matching change in the other. Binding near the end of a kind 1 rail posts
 * a follow-up task to the fragment's main handler.
 */
package app.ui;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.compat.PlayerEventTask;
import app.compat.SaveTask;
import d2.j0_2;

/**
 * Adapter of the search/browse list (kind 0, source is a {@link CatalogView}) or of a single
 * row of cards (other kinds, source is a {@link PageState}).
 */
public final class CatalogAdapter2 extends j0_2 {
    /**
     * Supplies the card width, the state layouts and the main handler used while binding.
     */
    public final CatalogueView fragment;
    /**
     * Cast to CatalogView when kind is 0 and to PageState otherwise; a mismatch throws
     * ClassCastException at the first call.
     */
    public final Object source;
    /**
     * 0 selects the catalog branches; any other value takes the rail branches.
     */
    public final int kind;

    public CatalogAdapter2(CatalogueView fragment, Object source, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.source = source;
    }

    @Override
    public final int a() {
        switch (kind) {
            case 0: return ((CatalogView) source).rows.size();
            default: {
                PageState p = (PageState) source;
                // An empty rail in state 3 shows a single error cell, which c() maps to view type
                // 6.
                if (p.items.isEmpty() && p.state == 3) return 1;
                int count = p.items.size();
                // A trailing cell follows the items while loading, or on a kind 1 rail whose query
                // is not empty.
                boolean tail = p.loading
                        || p.kind == 1 && !p.query.isEmpty();
                if (p.items.isEmpty() && (p.state == 1 || p.state == 0)) {
                    // six placeholder cells for an empty row in state 0 or 1
                    count += 6;
                } else {
                    // Example: a kind 1 rail with 10 items, not loading and query "x" gives 10 + 1
                    // = 11.
                    count += tail ? 1 : 0;
                }
                // Loaded, non-empty kind 3 rails get one see-all cell; 4 items, loaded and not
                // loading gives 4 + 0 + 1 = 5.
                count += p.kind == 3 && !p.items.isEmpty() && p.loaded
                        ? 1 : 0;
                return count;
            }
        }
    }

    @Override
    public long b(int position) {
        switch (kind) {
            case 0:
                // For kind 0 the per-position long is the row's sizeBytes; rails use the
                // superclass value.
                return ((CatalogView) source).rows.get(position).sizeBytes;
            default: return super.b(position);
        }
    }

    @Override
    public final int c(int position) {
        switch (kind) {
            // A catalog row's index is its view type, so e() receives it and d() tests 7 for the
            // footer.
            case 0: return ((CatalogView) source).rows.get(position).index;
            default: {
                PageState p = (PageState) source;
                // Matches the single error cell counted in a(); d() draws it as mode 6.
                if (p.items.isEmpty() && p.state == 3) return 6;
                int viewType;
                if (position < p.items.size()) {
                    // Item cells: kind 2 rails use type 2, which d() numbers; kind 0 rails use
                    // type 3; every other kind uses type 1.
                    if (p.kind == 2) viewType = 2;
                    else if (p.kind != 0) viewType = 1;
                    else viewType = 3;
                } else {
                    // Cells past the items are the see-all cell (5) on a loaded, non-empty kind 3
                    // rail, otherwise placeholders or the loading tail (4).
                    viewType = p.kind == 3 && !p.items.isEmpty()
                            && p.loaded ? 5 : 4;
                }
                return viewType;
            }
        }
    }

    @Override
    public final void d(d2.i1_2 holder, int position) {
        switch (kind) {
            case 0: {
                ItemInfo row = ((CatalogView) source).rows.get(position);
                // The holder class decides what is bound; a holder of none of these four classes
                // is left untouched.
                if (holder instanceof ContainerPanel) {
                    ((ContainerPanel) holder).content.bind(row.category, fragment.cardWidth(),
                            null);
                } else if (holder instanceof TextRowHolder) {
                    ((TextRowHolder) holder).label.setText(row.name.equals("section:recent")
                            ? (TunnelHelper.useEnglish ? "Recently viewed" : "Récemment consultés")
                            : (TunnelHelper.useEnglish ? "Browse by genre" : "Parcourir par genre"));
                } else if (holder instanceof CategoryChipHolder) {
                    ((CategoryChipHolder) holder).bindChips();
                } else if (holder instanceof ContainerViewHolder) {
                    ContainerViewHolder empty = (ContainerViewHolder) holder;
                    LinearLayout state;
                    if (row.index == 7) {
                        // footer below the results
                        CatalogView catalog = (CatalogView) source;
                        // First match wins: loading shows a skeleton row, a failed page shows its
                        // message with a retry, the dub filter after three or more pages asks
                        // before going on, any other further page shows a skeleton, and the end
                        // shows a closing line. Example: dubbedOnly, hasMore and pageCount 3,
                        // neither loading nor exhausted, gives the keep-looking block.
                        if (catalog.loading) {
                            state = fragment.gridSkeletonRow();
                        } else if (catalog.exhausted) {
                            state = fragment.messageBlock(
                                    CatalogueView.cleanOr(catalog.pendingQuery,
                                            TunnelHelper.useEnglish ? "The next page could not be loaded." : "La suite n’a pas pu être chargée."),
                                    TunnelHelper.useEnglish ? "Try again" : "Réessayer",
                                    new SearchActionTask(catalog, 0));
                        } else if (catalog.hasMore && fragment.dubbedOnly
                                && catalog.pageCount >= 3) {
                            // French-dub filter on and several pages loaded: offer to search further by hand.
                            state = fragment.messageBlock(
                                    TunnelHelper.useEnglish ? "Few French-dubbed titles on these pages." : "Peu de titres en VF sur ces pages.",
                                    TunnelHelper.useEnglish ? "Keep looking" : "Chercher plus loin",
                                    new SearchActionTask(catalog, 1));
                        } else if (catalog.hasMore) {
                            state = fragment.gridSkeletonRow();
                        } else {
                            state = fragment.messageBlock(TunnelHelper.useEnglish ? "You’ve seen everything here." : "Vous avez tout vu ici.",
                                    null, null);
                        }
                    } else {
                        CatalogView catalog = (CatalogView) source;
                        // Same first-match order for the results area: no genre and no query gives
                        // the welcome card, a too-short query wins over loading, loading shows
                        // nine skeleton cells, then come failure, dub-filter emptiness, an empty
                        // genre and finally no match for the typed query.
                        if (catalog.seriesKey == null && catalog.query.isEmpty()) {
                            state = fragment.stateCard("search", TunnelHelper.useEnglish ? "What would you like to watch?" : "Que voulez-vous regarder ?",
                                    TunnelHelper.useEnglish ? "Search for a title, or let a genre guide you." : "Cherchez un titre, ou laissez-vous guider par un genre.",
                                    null, null);
                        } else if (catalog.isQueryTooShort()) {
                            state = fragment.stateCard("search", TunnelHelper.useEnglish ? "One more letter…" : "Encore une lettre…",
                                    TunnelHelper.useEnglish ? "Type at least 2 characters to search." : "Saisissez au moins 2 caractères pour lancer la recherche.",
                                    null, null);
                        } else if (catalog.loading) {
                            state = fragment.gridSkeleton(9);
                        } else if (catalog.exhausted) {
                            state = fragment.stateCard("retry", TunnelHelper.useEnglish ? "A brief intermission" : "Une petite interruption",
                                    CatalogueView.cleanOr(catalog.pendingQuery,
                                            TunnelHelper.useEnglish ? "Search is temporarily unavailable. Check your connection, then try again." : "La recherche est momentanément indisponible. Vérifiez votre connexion, puis réessayez."),
                                    TunnelHelper.useEnglish ? "Try again" : "Réessayer",
                                    new SearchActionTask(catalog, 2));
                        } else if (fragment.dubbedOnly && !catalog.items.isEmpty()) {
                            // results exist but none pass the French-dub filter
                            state = fragment.stateCard("film",
                                    TunnelHelper.useEnglish ? "No French dub here" : "Aucun titre en VF ici",
                                    TunnelHelper.useEnglish ? "None of the titles found is dubbed in French." : "Aucun des titres trouvés n’est doublé en français.",
                                    catalog.hasMore
                                            ? (TunnelHelper.useEnglish ? "Keep looking" : "Chercher plus loin")
                                            : (TunnelHelper.useEnglish ? "Show everything" : "Tout afficher"),
                                    new PlayerEventTask(fragment, catalog, 28));
                        } else if (catalog.seriesKey != null) {
                            // A set seriesKey means a genre is being browsed, so this empty state
                            // speaks of the genre and offers a retry instead of naming a query.
                            state = fragment.stateCard("film", TunnelHelper.useEnglish ? "No titles in this genre" : "Aucun titre pour ce genre",
                                    TunnelHelper.useEnglish ? "Come back a little later." : "Revenez un peu plus tard.",
                                    TunnelHelper.useEnglish ? "Try again" : "Réessayer",
                                    new SearchActionTask(catalog, 3));
                        } else {
                            state = fragment.stateCard("search",
                                    (TunnelHelper.useEnglish ? "No results for “" : "Aucun résultat pour « ")
                                            + catalog.query + (TunnelHelper.useEnglish ? "”" : " »"),
                                    TunnelHelper.useEnglish ? "Check the spelling, or try a shorter word." : "Vérifiez l’orthographe, ou essayez un mot plus court.",
                                    null, null);
                        }
                    }
                    // Every branch above assigns state, so exactly one layout is added per bind.
                    empty.addContent(state);
                }
                return;
            }
            default: {
                // Rail cells are always StatusViewHolder, the class e() builds for every non-zero
                // kind.
                StatusViewHolder target = (StatusViewHolder) holder;
                PageState rail = (PageState)source;
                // The error cell gets its message, a muted color, an accessibility label naming
                // the rail and a retry click handler.
                if (target.mode == 6) {
                    target.messageView.setText(CatalogueView.cleanOr(rail.query,
                                    TunnelHelper.useEnglish ? "This row could not be loaded." : "Ce rayon n’a pas pu être chargé.")
                            + "\n" + (TunnelHelper.useEnglish ? "Tap to try again" : "Toucher pour réessayer"));
                    target.messageView.setTextColor(0xFFA9A1B8);
                    target.panel.setContentDescription(
                            (TunnelHelper.useEnglish ? "Retry loading " : "Réessayer de charger ")
                                    + CatalogueView.railTitle(rail));
                    target.panel.setOnClickListener(new ClickHandler(target, rail, 0));
                } else if (target.mode == 5) {
                    target.messageView.setText(TunnelHelper.useEnglish ? "See all" : "Tout voir");
                    target.panel.setContentDescription((TunnelHelper.useEnglish ? "See all: " : "Tout voir : ")
                            + CatalogueView.railTitle(rail));
                    target.panel.setOnClickListener(new ClickHandler(target, rail, 1));
                } else if (target.mode != 4) {
                    HighlightSpec item = (HighlightSpec) rail.items.get(position);
                    // Only kind 0 rails pass a poster from the cache, looked up by the item's url;
                    // other kinds pass null.
                    target.card.bind(item, fragment.cardWidth(),
                            rail.kind == 0
                                    ? (PosterImage) rail.cache.get(item.url) : null);
                    if (target.mode == 2) {
                        // Example: position 0 shows "1"; comparing first skips the redraw when a
                        // recycled cell already shows that number.
                        String number = String.valueOf(position + 1);
                        if (!number.equals(target.chart.text)) {
                            target.chart.text = number;
                            target.chart.invalidate();
                        }
                    }
                    if (target.mode == 3) {
                        // Only type 3 cells get a selection task, built from this adapter and the
                        // item.
                        target.card.boundSelection = new BackgroundTask(this, item, 1);
                    }
                    // load the next page when nearing the end of the row
                    if (rail.kind == 1 && rail.loaded
                            && position >= rail.items.size() - 5) {
                        rail.paused = true;
                        fragment.mainHandler.post(new SaveTask(17, this));
                    }
                }
                return;
            }
        }
    }

    @Override
    public final d2.i1_2 e(ViewGroup parent, int viewType) {
        switch (kind) {
            // Kind 0 leaves holder creation to CatalogueView, passing the row index as view type.
            case 0: return CatalogueView.createViewHolder(fragment, viewType);
            default: return new StatusViewHolder(fragment, viewType);
        }
    }

    @Override
    public final void h(d2.i1_2 holder) {
        switch (kind) {
            case 0: CatalogueView.recycleViewHolder(fragment, holder); return;
            default: {
                MediaCardHolder panel = ((StatusViewHolder) holder).card;
                // Holders without a card are skipped, so only card cells are cleared.
                if (panel != null) {
                    // cancels the poster load and unbinds the card
                    panel.screen.imageLoader.clearImage(panel.poster);
                    // Removing the card from boundSlots and dropping boundSelection detach it from
                    // the screen and from the item it last showed.
                    panel.screen.boundSlots.remove((MediaCardHolder) panel);
                                        panel.boundSelection = null;
                }
                return;
            }
        }
    }
}
