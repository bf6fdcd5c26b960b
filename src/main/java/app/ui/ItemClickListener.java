/*
 * Opens the detail of one catalogue item when its card is clicked, and for mode 0 also starts
 * playback once a selection exists. Every mode does nothing after the CatalogueView is released.
 */
package app.ui;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {

    public final int mode;
    public final HighlightSpec item;
    public final MovieCardHolder owner;

    public ItemClickListener(MovieCardHolder holder, HighlightSpec mediaItem, int behavior) {
        mode = behavior;
        owner = holder;
        item = mediaItem;
    }

    @Override
    public final void onClick(View view) {
        CatalogueView hostView;
        switch (mode) {
            case 0:
                hostView = owner.factory;
                if (!hostView.released) {
                    hostView.openDetail(item);
                    // play runs only if openDetail left a selected item.
                    if (hostView.selectedItem != null) hostView.play();
                }
                return;
            case 1:
                hostView = owner.factory;
                if (!hostView.released) hostView.openDetail(item);
                return;
            default:
                hostView = owner.factory;
                if (!hostView.released) hostView.openDetail(item);
                return;
        }
    }
}
