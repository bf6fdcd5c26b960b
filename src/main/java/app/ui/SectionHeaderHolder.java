/*
 * Builds a section on the host's vertical layout. A header row holds a single-line, ellipsized
 * title and a focusable "See all" label, shown in French when English is off. A rail list from
 * host.createRailView() follows the header. The title text and the state field are filled in
 * elsewhere.
 */
package app.ui;

import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class SectionHeaderHolder extends d2.i1_2 {
    public PageState state;
    public final CatalogueView host;
    public final TextView titleView;
    public final TextView seeAllView;
    public final RecyclerView listView;

    public SectionHeaderHolder(CatalogueView host) {
        // Creating the layout in the delegating call lets it be passed to super and then
        // configured.
        this(host, host.verticalLayout());
    }

    private SectionHeaderHolder(CatalogueView host, LinearLayout view) {
        super(view);
        this.host = host;
        view.setLayoutParams(new d2.t0_2(-1, -2));
        view.setPadding(0, host.dp(18F), 0, host.dp(4F));
        LinearLayout newRow = host.horizontalLayout();
        // Gravity 16 is CENTER_VERTICAL, and the 17 used for the label below centers it both ways.
        newRow.setGravity(16);
        newRow.setPadding(host.horizontalPadding(), 0, host.dp(4F), host.dp(6F));
        titleView = host.label("", 18F, -527105, true);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title whatever space the label leaves; -2 is
        // wrap-content and -1 is match-parent.
        newRow.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1.0F));
        TextView createText = host.label(TunnelHelper.useEnglish ? "See all" : "Tout voir", 13F, -4160260, true);
        createText.setGravity(17);
        createText.setPadding(host.dp(12F), 0, host.dp(12F), 0);
        createText.setMinHeight(host.dp(44F));
        createText.setBackground(host.rippleBackground(0, 12));
        createText.setFocusable(true);
        seeAllView = createText;
        newRow.addView(createText, new LinearLayout.LayoutParams(-2, host.dp(44F)));
        view.addView(newRow, new LinearLayout.LayoutParams(-1, -2));
        RecyclerView railView = host.createRailView();
        listView = railView;
        view.addView(railView, new LinearLayout.LayoutParams(-1, -2));
    }
}
