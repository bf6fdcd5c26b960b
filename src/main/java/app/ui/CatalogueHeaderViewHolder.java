/*
 * Builds the catalogue list header. A title with a subtitle under it sits beside a refresh icon
 * button, and a French-dub-only filter chip goes below that row. Every view is made by the
 * CatalogueView helper. The subtitle and the chip are kept as public fields so their text and
 * state can be updated after the holder is built.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import d2.i1_2;
import d2.t0_2;

public final class CatalogueHeaderViewHolder extends i1_2 {
    public final TextView subtitle;
    public final TextView frenchOnlyToggle;
    public final CatalogueView builder;

    public CatalogueHeaderViewHolder(CatalogueView builder2) {
        this(builder2, builder2.verticalLayout());
    }

    // The outer column is created first so it can be passed to the holder and then filled.
    private CatalogueHeaderViewHolder(CatalogueView builder2, LinearLayout wrapper) {
        super(wrapper);
        this.builder = builder2;
        // Width -1 and height -2 are Android's match-parent and wrap-content values, so the header
        // spans the full width.
        wrapper.setLayoutParams(new t0_2(-1, -2));
        int hpad = builder2.horizontalPadding();
        wrapper.setPadding(hpad, builder2.dp(26.0f), builder2.dp(6.0f), builder2.dp(10.0f));
        LinearLayout row = builder2.horizontalLayout();
        // Gravity 16 is Gravity.CENTER_VERTICAL, which keeps the text column and the button
        // vertically aligned.
        row.setGravity(16);
        ViewGroup col = builder2.verticalLayout();
        col.addView(builder2.label(TunnelHelper.useEnglish ? "The full catalogue" : "Tout le catalogue", 18.0f, -527105, true));
        TextView createText = builder2.label("", 12.0f, -5660232, false);
        this.subtitle = createText;
        createText.setPadding(0, builder2.dp(4.0f), 0, 0);
        col.addView(this.subtitle);
        // Width 0 with weight 1 lets the text column take all the space left beside the fixed 48dp
        // button.
        LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(0, -2, 1.0f);
        row.addView(col, colLp);
        View refresh = builder2.iconButton("retry", TunnelHelper.useEnglish ? "Refresh catalogue" : "Actualiser le catalogue", -5660232, new ActionRunnable(builder2, 19));
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(builder2.dp(48.0f), builder2.dp(48.0f));
        row.addView(refresh, rLp);
        wrapper.addView(row);
        // The chip starts unchecked, and its click goes to a kind-16 ServerStartTask that holds
        // this holder.
        TextView createPageChip = builder2.createFilterChip(TunnelHelper.useEnglish ? "French dub only" : "VF uniquement", false, new ServerStartTask(16, this));
        this.frenchOnlyToggle = createPageChip;
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(-2, builder2.dp(48.0f));
        // The 48dp height gives the chip a full-size touch target, and the 4dp top margin
        // separates it from the row above.
        tLp.topMargin = builder2.dp(4.0f);
        wrapper.addView(createPageChip, tLp);
    }
}
