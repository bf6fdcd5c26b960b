package app.ui;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import callbacks.RowClickListener;

/** Displays an episode number in a grid cell with checkmark overlay and a progress indicator bar. */
public final class EpisodeItemView {

    public final ProgressBarView bar;

    public final FrameLayout container;

    public final CatalogueView host;

    public final IconView2 check;

    public final int index;

    public final TextView label;

    public EpisodeItemView(CatalogueView outer, int index) {
        super();
        this.host = outer;
        this.index = index;
        final ListItem ep = (ListItem) outer.episodes.get(index);
        // The label shows sortOrder when it is positive, and the 1-based position otherwise. For
        // example, index 0 with sortOrder 0 shows 1.
        final int num = ep.sortOrder > 0 ? ep.sortOrder : index + 1;
        this.container = new FrameLayout(outer.activity);
        this.label = outer.label(String.valueOf(num), 15.0F, 0xFFF7F4FF, true);
        label.setGravity(Gravity.CENTER);
        container.addView(label, new FrameLayout.LayoutParams(-1, -1));

        this.check = new IconView2(outer.activity, "check", 0xFFC084FC);
        final FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(outer.dp(12), outer.dp(12), Gravity.TOP | Gravity.RIGHT);
        checkParams.setMargins(0, outer.dp(5), outer.dp(5), 0);
        container.addView(check, checkParams);

        this.bar = new ProgressBarView(outer.activity, 0x33ffffff, 0xFFC084FC);
        final FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(-1, outer.dp(3), Gravity.BOTTOM);
        barParams.setMargins(outer.dp(8), 0, outer.dp(8), outer.dp(6));
        container.addView(bar, barParams);

        container.setFocusable(true);
        container.setClipToOutline(true);
        CatalogueView.applyPressAnimation(container);
        final String epDesc = CatalogueView.cleanText(ep.title);
        // For example, the description reads "Play episode 3. Title". An empty cleaned title drops
        // the suffix, and TunnelHelper.useEnglish picks the language.
        container.setContentDescription((TunnelHelper.useEnglish ? "Play episode " : "Lire l\u2019\u00e9pisode ") + num + (epDesc.isEmpty() ? "" : ". " + epDesc));
        // The click listener gets this cell (and so its index) with kind 1.
        container.setOnClickListener(new RowClickListener(1, this));
    }
}
