/*
 * Binds list rows in one of two modes fixed at construction: mode 0 binds featured items from
 * owner.heroItems into MovieCardHolder slides, and mode 1 binds owner.rows, picking the drawing
 * code from the holder's concrete class (carousel, category content, chips, catalogue header,
 * section rail or status block). Every list, flag and size is read from the shared CatalogueView
 * owner at each call, so the adapter keeps no data of its own. The carousel holder records
 * heroVersion, so the featured strip is reset only when the hero list changes. f and g start and
 * stop the owner's auto-advance timer for that carousel holder.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Adaptateur a deux modes : 0 pour le carrousel « a la une » (liste
 * pseudo-infinie), 1 pour les rangees du catalogue, dont le type de vue
 * est donne par la rangee.
 */
public final class CatalogAdapter extends d2.j0_2
{
    /**
     * 0 selects the featured-slide behaviour; any other value takes the default branches, though
     * b, c, f and g act only when the value is exactly 1.
     */
    public final int mode;
    /**
     * Source of every list, flag and dimension used here; the lists are read from it on each call
     * and never copied into the adapter.
     */
    public final CatalogueView owner;

    public CatalogAdapter( CatalogueView owner, int mode )
    {
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * Mode 0 reports the virtual hero count; other modes report the current number of owner rows.
     */
    @Override public final int a()
    {
        switch ( mode )
        {
            case 0:
                return heroCount();
            default:
                return owner.rows.size();
        }
    }

    private int heroCount()
    {
        // Quand plusieurs items, on offre une pseudo-infini de 1000 pages
        // pour permettre le defilement en boucle.
        int size = owner.heroItems.size();
        // With 5 featured items this returns 5000, and bindHero maps position p back to
        // heroItems[p % 5]; with 0 or 1 item there is no looping and the real size is returned.
        if (size > 1) return size * 1000;
        return size;
    }

    @Override public long b( int position )
    {
        switch ( mode )
        {
            case 1:
                // Mode 1 answers from the row's own sizeBytes field; every other mode defers to
                // the superclass.
                return owner.rows.get(position).sizeBytes;
            default:
                return super.b(position);
        }
    }

    @Override public int c( int position )
    {
        switch ( mode )
        {
            case 1:
                // This is the same index field that bindHolder tests against 7 to recognise the
                // grid footer row.
                return owner.rows.get(position).index;
            default:
                return super.c(position);
        }
    }

    @Override public void f( d2.i1_2 holder )
    {
        switch ( mode )
        {
            case 1:
                if (holder instanceof CarouselView)
                {
                    // Storing the holder in owner.heroHolder is what g compares against;
                    // scheduleHeroAdvance is called each time a carousel holder passes through
                    // here.
                    owner.heroHolder = (CarouselView) holder;
                    owner.scheduleHeroAdvance();
                }
                return;
            default:
                return;
        }
    }

    @Override public void g( d2.i1_2 holder )
    {
        switch ( mode )
        {
            case 1:
                // Only the holder recorded by f cancels owner.heroAdvance, so other rows passing
                // through g leave the timer running.
                if (holder == owner.heroHolder)
                {
                    // Arrete le timer d'auto-avance quand le hero sort de l'ecran.
                    owner.mainHandler.removeCallbacks(owner.heroAdvance);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Mode 0 ignores parent and viewType and always builds a MovieCardHolder; other modes let
     * CatalogueView pick the holder from viewType.
     */
    @Override public final d2.i1_2 e( ViewGroup parent, int viewType )
    {
        switch ( mode )
        {
            case 0:
                return new MovieCardHolder(owner);
            default:
                return CatalogueView.createViewHolder(owner, viewType);
        }
    }

    @Override public final void d( final d2.i1_2 holder0, final int position )
    {
        switch ( mode )
        {
            case 0:
                bindHero(holder0, position);
                return;
            default:
                bindHolder(holder0, position);
                return;
        }
    }

    private void bindHolder( d2.i1_2 holder0, int position )
    {
        // The row is fetched before the class checks; the carousel, chip and header branches
        // ignore it, while the others read its category, type, index or name.
        final ItemInfo hv = owner.rows.get( position );
        if      ( holder0 instanceof CarouselView )
        {
            CarouselView holder = (CarouselView)holder0;
            final PageDotsView topStripRail = holder.scrollBar;
            ViewGroup.LayoutParams lp = holder.a.getLayoutParams();
            final CatalogueView host = holder.owner;
            // The height is recomputed from heroHeight on every bind and written into the existing
            // layout params object in place.
            lp.height = host.heroHeight();
            // Comparing against heroVersion means the strip is reset only when the owner's hero
            // list has changed, not on every rebind of this row.
            if (holder.selectedPosition != host.heroVersion)
            {
                holder.selectedPosition = host.heroVersion;
                holder.adapter.a.b();
                // Replace le defilement au milieu du cycle virtuel.
                final int sz = host.heroItems.size();
                // The page dots get the real item count and move to dot 0, matching the item at
                // the centred position.
                topStripRail.count = sz;
                topStripRail.invalidate();
                topStripRail.animateTo( 0 );
                // With 5 items this passes 2500, the middle of the 5000 virtual positions, and
                // 2500 % 5 is 0, so the first item shows with room to scroll both ways; one item
                // or none passes 0.
                holder.layoutManager.k0( sz > 1 ? sz * 500 : 0 );
            }
        }
        else if ( holder0 instanceof ContainerPanel )
        {
            ContainerPanel holder = (ContainerPanel)holder0;
            // The category is bound at the owner's current card width, with null as the third
            // argument.
            holder.content.bind( hv.category, owner.cardWidth(), null );
        }
        else if ( holder0 instanceof CategoryChipHolder )
        {
            CategoryChipHolder holder = (CategoryChipHolder)holder0;
            holder.bindChips();
        }
        else if ( holder0 instanceof CatalogueHeaderViewHolder )
        {
            CatalogueHeaderViewHolder cc = (CatalogueHeaderViewHolder)holder0;
            CatalogueView host = cc.builder;
            final TextView toggle = cc.frenchOnlyToggle;
            final int count = host.gridItems.size();
            // For example, 1 item gives "1 titre", and 12 items with dubbedOnly set give "12
            // titres en VF" in French or "12 titles dubbed in French" in English.
            cc.subtitle.setText(count + " " + (count == 1 ? (TunnelHelper.useEnglish ? "title" : "titre") : (TunnelHelper.useEnglish ? "titles" : "titres"))
                    + (host.dubbedOnly ? (TunnelHelper.useEnglish ? " dubbed in French" : " en VF") : ""));
            // The French-only toggle is hidden in English, yet styleChip still restyles it from
            // dubbedOnly.
            toggle.setVisibility(TunnelHelper.useEnglish ? View.GONE : View.VISIBLE);
            host.styleChip(toggle, host.dubbedOnly);
        } else if ( holder0 instanceof SectionHeaderHolder )
        {
            final SectionHeaderHolder holder = (SectionHeaderHolder)holder0;

            final View seeAll = holder.seeAllView;
            final PageState target = hv.type;
            final RecyclerView grid = holder.listView;
            final CatalogueView host = holder.host;

            // Holders are recycled across rails, so the rail's adapter is swapped only when this
            // holder currently shows a different PageState than the row's.
            if ( holder.state != target )
            {
                if ( holder.state != null )
                {
                    // The value the layout manager returns from b0() is kept on the outgoing
                    // PageState, so it travels with that rail rather than with the holder.
                    holder.state.savedState = grid.getLayoutManager().b0();
                    holder.state = null;
                }

                holder.state = target;
                // The new rail's own adapter is installed, and the grid is unfrozen and laid out
                // again before any saved value is handed back.
                d2.j0_2 adapter = holder.state.adapter;
                grid.setLayoutFrozen(false);
                grid.d0(adapter, true, false);
                grid.U( true );
                grid.requestLayout();

                // A rail shown before gets its saved value back through a0(); a rail shown for the
                // first time calls c0() on the grid instead.
                if ( holder.state.savedState != null )
                {
                    grid.getLayoutManager().a0(holder.state.savedState);
                }
                else
                {
                    grid.c0();
                }

            }

            holder.titleView.setText(CatalogueView.railTitle(holder.state));

            // The see-all view is visible only for kinds 2 and 3, but its description and click
            // listener are set for every kind.
            int state = holder.state.kind;
            if ( state != 3 && state != 2 )
            {
                seeAll.setVisibility(View.GONE);
            }
            else
            {
                seeAll.setVisibility(View.VISIBLE);
            }

            seeAll.setContentDescription((TunnelHelper.useEnglish ? "See all: " : "Tout voir : ") + CatalogueView.railTitle(holder.state));
            seeAll.setOnClickListener( new DispatchClickListener( holder, holder.state, 0 ) );

            // A rail still in state 0 is loaded when it is bound, but rails of kind 0 are never
            // loaded from here.
            if ( holder.state.state == 0 && holder.state.kind != 0 )
            {
                // Charge la rangee visible qui n'a pas encore ete chargee
                host.loadRail(holder.state);
            }
        } else if ( holder0 instanceof ContainerViewHolder )
        {
            ContainerViewHolder holder = (ContainerViewHolder)holder0;
            LinearLayout row;
            CatalogueView base = owner;
            // Index 7 marks the grid footer; its cases are tried in order (loading, then
            // feedFailed, then the hasMore cases), so while loading, the skeleton row takes
            // precedence over the failure message.
            if ( hv.index == 7 )
            {
                if ( base.loading ) row = base.gridSkeletonRow();
                else if ( base.feedFailed ) {
                    row = base.messageBlock(CatalogueView.cleanOr(base.query, TunnelHelper.useEnglish ? "The next page could not be loaded." : "La suite du catalogue n\u2019a pas pu \u00eatre charg\u00e9e."), TunnelHelper.useEnglish ? "Try again" : "R\u00e9essayer", new ActionRunnable(base, 14));
                }
                else
                {
                    // With dubbedOnly set, hasMore true and pagesLoaded at 3 or more, the footer
                    // offers the "Keep looking" action 15 instead of another skeleton row; below 3
                    // pages the skeleton row stays.
                    if ( base.hasMore && base.dubbedOnly && base.pagesLoaded >= 3 ) { row = base.messageBlock(TunnelHelper.useEnglish ? "Few French-dubbed titles on these pages." : "Peu de titres en VF sur ces pages.", TunnelHelper.useEnglish ? "Keep looking" : "Chercher plus loin", new ActionRunnable(base, 15)); }
                    else if ( base.hasMore ) row = base.gridSkeletonRow();
                    else
                    {
                        // tout exploré, rien à charger
                        row = base.messageBlock(TunnelHelper.useEnglish ? "You\u2019ve explored everything for now." : "Vous avez tout explor\u00e9 pour le moment.", null, null);
                    }
                }
            }
            else if ( hv.name.equals( "grid-state" ) )
            {
                // Grille vide : squelette pendant le chargement, sinon état
                // vide propre au filtre VF.
                if ( base.loading )
                {
                    // The empty grid's skeleton is built with 6, whereas the footer uses
                    // gridSkeletonRow.
                    row = base.gridSkeleton(6);
                }
                else
                {
                    String message = TunnelHelper.useEnglish ? "No French-dubbed title loaded" : "Aucun titre en VF charg\u00e9";
                    String detail = TunnelHelper.useEnglish ? "The pages read so far have none." : "Les pages lues jusqu\u2019ici n\u2019en contiennent pas.";
                    // Both outcomes use action 12; only the button label differs, depending on
                    // whether more pages remain.
                    if ( base.hasMore )
                    {
                        row = base.stateCard("film", message, detail, TunnelHelper.useEnglish ? "Keep looking" : "Chercher plus loin", new ActionRunnable(base, 12));
                    }
                    else
                    {
                        row = base.stateCard("film", message, detail, TunnelHelper.useEnglish ? "Show everything" : "Tout afficher", new ActionRunnable(base, 12));
                    }
                }
            }
            else if ( base.feedFailed )
            {
                // Échec de chargement : proposer de réessayer plutôt qu'afficher "aucun titre".
                row = base.stateCard("retry", TunnelHelper.useEnglish ? "A brief intermission" : "Une petite interruption",
                        CatalogueView.cleanOr(base.query, TunnelHelper.useEnglish ? "The catalogue is temporarily unavailable. Check your connection, then try again." : "Le catalogue est momentan\u00e9ment indisponible. V\u00e9rifiez votre connexion, puis r\u00e9essayez."),
                        TunnelHelper.useEnglish ? "Try again" : "R\u00e9essayer", new ActionRunnable(base, 13));
            }
            else
            {
                row = base.stateCard("film", TunnelHelper.useEnglish ? "No titles available" : "Aucun titre disponible",
                        TunnelHelper.useEnglish ? "Come back shortly or refresh the catalogue." : "Revenez dans un instant ou actualisez le catalogue.",
                        TunnelHelper.useEnglish ? "Refresh" : "Actualiser", new ActionRunnable(base, 13));
            }
            // Every branch above assigns row, so one addContent call serves all the cases.
            holder.addContent(row);
        }
    }

    private void bindHero( final d2.i1_2 holder0, final int position )
    {
        final MovieCardHolder holder = (MovieCardHolder)holder0;
        ArrayList<HighlightSpec> hi = owner.heroItems;
        // position % size folds the virtual positions produced by heroCount back onto the real
        // list.
        final HighlightSpec item = hi.get( position % hi.size() );

        ImageView topStripImage = holder.poster;
        LinearLayout bg = holder.badges;
        final CatalogueView factory = holder.factory;

        // The hero shows the title's poster.
        String url = item.posterUrl;
        // The poster is requested from the owner's shared image loader at the full screen width.
        factory.imageLoader.load(topStripImage, url, factory.screenWidth());
        // Holders are reused, so earlier badges are removed before the featured and language
        // badges are added again.
        bg.removeAllViews();

        // Badge "A la une"
        String label = TunnelHelper.useEnglish ? "FEATURED" : "\u00c0 LA UNE";
        TextView featured = factory.badge(label, -1725818826);
        featured.setLetterSpacing(0.12f);
        bg.addView(featured);
        factory.addLanguageBadge(bg, item, false);

        holder.title.setText( CatalogueView.displayTitle( item ) );
        holder.subtitle.setText( CatalogueView.buildMetaLine( item, false ) );
        holder.item = item;
        // recordView is called on every bind, so a slide that is rebound after scrolling back into
        // view is recorded again.
        String itemId = CatalogueView.lastPathSegment(item);
        ViewCounter.recordView(factory.activity, itemId);

        // Accessibilité : libellé explicite pour TalkBack ; les trois actions
        // reçoivent chacune leur écouteur.
        holder.a.setContentDescription(CatalogueView.displayTitle(item));
        // The three listeners share holder and item and differ only by the code 0, 1 or 2 for
        // watch, details and poster.
        holder.watchButton.setOnClickListener(new ItemClickListener(holder, item, 0));
        holder.detailsButton.setOnClickListener(new ItemClickListener(holder, item, 1));
        topStripImage.setOnClickListener(new ItemClickListener(holder, item, 2));
    }

    @Override public final void h( d2.i1_2 holder )
    {
        switch ( mode )
        {
            case 0:
                // In mode 0, e only ever creates MovieCardHolder, so this cast matches; holders
                // from other modes go to CatalogueView.recycleViewHolder instead.
                MovieCardHolder cv = (MovieCardHolder) holder;
                // Annule le chargement d'image encore en cours pour ce slide recycle.
                owner.imageLoader.clearImage(cv.poster);
                return;
            default:
                CatalogueView.recycleViewHolder(owner, holder);
                return;
        }
    }
}
