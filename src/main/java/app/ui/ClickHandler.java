/*
 * Routes a click on a catalogue entry to the CatalogueView that owns its holder. Kind 0 loads the
 * rail for the entry, and any other kind opens search with the entry's key. Either path does
 * nothing once that view has been released.
 */
package app.ui;

import android.view.View;

/**
 * Click on a catalogue entry. {@link #kind} selects which action the click triggers.
 */
public final class ClickHandler implements View.OnClickListener {

    public final int kind;
    public final StatusViewHolder host;
    public final PageState item;

    public ClickHandler(StatusViewHolder host, PageState item, int kind) {
        this.kind = kind;
        this.host = host;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                StatusViewHolder holder = this.host;
                CatalogueView view = holder.parent;
                // A released view takes no further loads, so a click that arrives after teardown
                // is ignored.
                if (!view.released) {
                    view.loadRail(this.item);
                }
                return;
            default:
                StatusViewHolder holder2 = this.host;
                CatalogueView view2 = holder2.parent;
                if (!view2.released) {
                    view2.openSearch(this.item.key);
                }
                return;
        }
    }
}
