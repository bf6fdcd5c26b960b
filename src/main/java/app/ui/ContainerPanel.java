/*
 * Wraps the root view of a MediaCardHolder in a FrameLayout that fills the width and wraps its
 * height, and hands that frame to the d2.i1_2 superclass as its item view.
 */
package app.ui;

import android.widget.FrameLayout;

public final class ContainerPanel extends d2.i1_2 {
    public final MediaCardHolder content;

    public ContainerPanel(CatalogueView host) {
        this(host, new FrameLayout(host.activity));
    }

    private ContainerPanel(CatalogueView host, FrameLayout itemView) {
        super(itemView);
        itemView.setLayoutParams(new d2.t0_2(-1, -2));
        this.content = new MediaCardHolder(host, true, false);
        itemView.addView(content.root, new FrameLayout.LayoutParams(-1, -2));
    }
}
