package app.ui;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** ViewHolder that wraps a LinearLayout section inside a full-width container with margins. */
public final class ContainerViewHolder extends d2.i1_2 {

    public final CatalogueView host;

    public ContainerViewHolder(CatalogueView parent) {
        super(new FrameLayout(parent.activity));
        this.host = parent;
        this.a.setLayoutParams(new d2.t0_2(-1, -2));
    }

    /** Replaces the container's content with the given column. */
    public final void addContent(LinearLayout column) {
        FrameLayout wrapper = (FrameLayout) this.a;
        // Removing first keeps at most one child when addContent is called again.
        wrapper.removeAllViews();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        // The side margins match the host's horizontal padding, so the section lines up with the
        // other rows.
        params.leftMargin = params.rightMargin = host.horizontalPadding();
        params.topMargin = host.dp(8.0F);
        params.bottomMargin = host.dp(8.0F);
        wrapper.addView(column, params);
    }
}
