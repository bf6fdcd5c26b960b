/*
 * Runs one of several catalog search steps chosen by action, all against the owner page and its
 * host. A task can be posted and run later, when the page may have changed. For that reason the
 * keyboard and re-search steps first check that the host is not released and that owner is still
 * host.search.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** Actions différées de la page de recherche du catalogue, choisies par
 *  `action`. */
public final class SearchActionTask implements Runnable {
    public final int action;
    public final CatalogView owner;

    public SearchActionTask(CatalogView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: owner.load(false); break;
            // Resets pageCount to 0 before loading, which action 0 does not do.
            case 1: owner.pageCount = 0; owner.load(false); break;
            case 2: owner.load(true); break;
            case 3: owner.load(true); break;
            case 4: {
                // Ouvre le clavier seulement si la page est toujours celle affichée.
                EditText f = owner.searchField;
                if (!owner.host.released && owner.host.search == owner && f != null) {
                    InputMethodManager mm = (InputMethodManager) owner.host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (mm != null) mm.showSoftInput(f, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            }
            case 5: {
                // Recherche différée : relancée seulement si le texte a changé.
                if (owner.host.released || owner.host.paused
                        || owner.host.search != owner) return;
                // ready is cleared even when the text is unchanged and no load follows.
                owner.ready = false;
                if (owner.searchField != null) {
                    String q = owner.searchField.getText().toString().trim();
                    // Compares the trimmed text, so typing "cats " after "cats" triggers no new
                    // load.
                    if (!q.equals(owner.query)) {
                        owner.query = q;
                        owner.load(true);
                    }
                }
                break;
            }
            case 6: {
                // Effacement de la recherche, puis focus et clavier sur le champ.
                EditText f = owner.searchField;
                if (f != null) {
                    // Drops any pending refreshTask, so a search queued by earlier typing cannot
                    // run after the field is cleared.
                    owner.host.mainHandler.removeCallbacks(owner.refreshTask);
                    owner.ready = false;
                    // dirty is true only while setText runs, so text listeners called during that
                    // call can tell the change came from here.
                    owner.dirty = true;
                    f.setText("");
                    owner.dirty = false;
                    owner.clearButton.setVisibility(View.GONE);
                    owner.query = "";
                    owner.load(true);
                    if (f != null) {
                        f.requestFocus();
                        // The keyboard request is delayed 120 ms and goes through action 4, which
                        // rechecks that the page is still shown.
                        f.postDelayed(new SearchActionTask(owner, 4), 120);
                    }
                }
                break;
            }
            case 7: {
                // Flips the host between its dubbedOnly mode and the other mode.
                owner.host.setLanguageMode(!owner.host.dubbedOnly);
                break;
            }
            default: owner.loadMoreIfNeeded();
        }
    }
}
