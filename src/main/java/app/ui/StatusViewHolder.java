/*
 * Builds one catalogue cell layout, chosen by mode, into a FrameLayout root. Mode 2 puts a chart
 * beside a media card, mode 4 shows a loading skeleton, modes 5 and 6 show an icon-and-message
 * tile, and every other mode shows a single media card. The card field is null in modes 4, 5 and
 * 6, and panel and messageView are set only in modes 5 and 6.
 */
package app.ui;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** ViewHolder for a catalogue cell: a media card, a media card beside a side panel, a loading placeholder, or an action tile. */
public final class StatusViewHolder extends d2.i1_2 {

    public final CatalogueView parent;

    public final int mode;

    public final MediaCardHolder card;

    public TextView messageView;

    public LinearLayout panel;

    public OutlineTextView chart;

    public StatusViewHolder(CatalogueView parent, int mode) {
        super(new FrameLayout(parent.activity));
        this.parent = parent;
        FrameLayout root = (FrameLayout) this.a;
        this.mode = mode;
        int colWidth = parent.cardWidth();
        if (mode == 2) {
            // The chart is 52% of a column and the root spans chart plus column, minus 10 dp. With
            // a 200 px column the chart is 104 px. The chart layer is 6 dp wider than that and is
            // anchored left with the card on the right, so the two can overlap.
            int chartWidth = Math.round(colWidth * 0.52F);
            root.setLayoutParams(new d2.t0_2(chartWidth + colWidth - parent.dp(10.0F), -2));

            chart = new OutlineTextView(parent, parent.activity);
            root.addView(chart, new FrameLayout.LayoutParams(chartWidth + parent.dp(6.0F), Math.round(colWidth * 1.5F), Gravity.TOP | Gravity.LEFT));

            this.card = new MediaCardHolder(parent, false, false);
            root.addView(card.root, new FrameLayout.LayoutParams(colWidth, -2, Gravity.TOP | Gravity.RIGHT));
        } else if (mode != 4) {
            if (mode == 5 || mode == 6) {
                this.card = null;
                // Mode 6 is twice a column but at least 240 dp wide, and mode 5 is one column.
                // Both are 1.5 columns tall.
                int errorWidth = mode == 6 ? Math.max(colWidth * 2, parent.dp(240.0F)) : colWidth;
                root.setLayoutParams(new d2.t0_2(errorWidth, Math.round(colWidth * 1.5F)));

                this.panel = parent.verticalLayout();
                panel.setGravity(Gravity.CENTER);
                panel.setPadding(parent.dp(14.0F), parent.dp(14.0F), parent.dp(14.0F), parent.dp(14.0F));
                panel.setBackground(parent.rippleBackground(0xFF15131D, 10));
                panel.setFocusable(true);

                panel.addView(new IconView2(parent.activity, mode == 6 ? "retry" : "arrow", 0xFFC084FC), new LinearLayout.LayoutParams(parent.dp(26.0F), parent.dp(26.0F)));
                // The message starts empty; gravity 17 is Gravity.CENTER.
                messageView = parent.label("", 13.0F, 0xFFF7F4FF, true);
                messageView.setGravity(17);
                messageView.setPadding(0, parent.dp(10.0F), 0, 0);
                messageView.setLineSpacing(parent.dp(2.0F), 1.0F);
                panel.addView(messageView, new LinearLayout.LayoutParams(-1, -2));

                root.addView(panel, new FrameLayout.LayoutParams(-1, -1));
                CatalogueView.applyPressAnimation(panel);
            } else {
                root.setLayoutParams(new d2.t0_2(colWidth, -2));
                // The card's third flag is true only in mode 3.
                MediaCardHolder mediaCard = new MediaCardHolder(parent, true, mode == 3);
                this.card = mediaCard;
                root.addView(mediaCard.root, new FrameLayout.LayoutParams(-1, -2));
            }
        } else {
            this.card = null;
            root.setLayoutParams(new d2.t0_2(colWidth, -2));
            root.addView(parent.cardSkeleton(), new FrameLayout.LayoutParams(-1, -2));
            // The skeleton has no text, so the content description gives screen readers the
            // loading state in the selected language.
            root.setContentDescription(TunnelHelper.useEnglish ? "Loading" : "Chargement");
        }
    }
}
