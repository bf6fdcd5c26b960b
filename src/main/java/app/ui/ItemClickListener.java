package app.ui;

import android.view.View;

/**
 * Item click handler. Clicks after the catalogue view is released do nothing.
 */
public final class ItemClickListener implements View.OnClickListener {

    public final int mode;
    public final MediaItem item;
    public final MovieCardHolder owner;

    public ItemClickListener(MovieCardHolder holder, MediaItem mediaItem, int behavior) {
        mode = behavior;
        owner = holder;
        item = mediaItem;
    }

    @Override
    public final void onClick(View view) {
        CatalogueView hostView;
        switch (mode) {
            // Opens the title, then starts playback if opening left a current title.
            case 0:
                hostView = owner.factory;
                if (!hostView.released) {
                    hostView.openTitle(item);
                    if (hostView.currentTitle != null) hostView.playCurrent();
                }
                return;
            case 1:
                hostView = owner.factory;
                if (!hostView.released) hostView.openTitle(item);
                return;
            default:
                hostView = owner.factory;
                if (!hostView.released) hostView.openTitle(item);
                return;
        }
    }
}
