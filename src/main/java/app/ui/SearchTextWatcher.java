/*
 * Reacts to edits in the search box: the clear button shows only for non-empty text, and each
 * change cancels and reposts the refresh task 450 ms later, so fast typing triggers one search
 * after the last keystroke.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Search-box watcher: clear button visibility + debounce.
 */
public final class SearchTextWatcher implements TextWatcher {
    public final CatalogView owner;
    public SearchTextWatcher(CatalogView owner) { this.owner = owner; }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        CatalogView c = owner;
        final Runnable search = c.refreshTask;
        final CatalogueView host = c.host;
        // Edits are ignored while dirty is set or after release.
        if (c.dirty || host.released) return;
        c.clearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
        host.mainHandler.removeCallbacks(search);
        c.ready = true;
        // While paused, ready is still set but nothing is posted.
        if (!host.paused) host.mainHandler.postDelayed(search, 450L);
    }
}
