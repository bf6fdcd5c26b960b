/*
 * Fades in a catalogue's detail bar background and title bar as the observed view scrolls down.
 */
package app.ui;

import android.view.View;

public final class ScrollAlphaListener implements View.OnScrollChangeListener {
    public final CatalogueView owner;
    public final int range;

    public ScrollAlphaListener(CatalogueView owner, int range) {
        this.owner = owner;
        this.range = range;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        CatalogueView catalogue = owner;
        // Alpha is scrollY divided by range, clamped to 0..1. With range 200, a scroll of 50 gives
        // 0.25 and a scroll of 300 gives 1.
        float alpha = Math.max(0f, Math.min(1f, (float) scrollY / range));
        if (catalogue.detailBarBackground != null) {
            catalogue.detailBarBackground.setAlpha(alpha);
        }
        if (catalogue.detailTitleBar != null) {
            catalogue.detailTitleBar.setAlpha(alpha);
        }
    }
}
