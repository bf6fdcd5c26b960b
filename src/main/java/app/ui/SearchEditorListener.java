/*
 * Handles the keyboard search action for a CatalogView: it cancels a scheduled refresh, hides the
 * keyboard and reloads only when the trimmed query changed.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public final class SearchEditorListener implements TextView.OnEditorActionListener {

  public final CatalogView owner;

  public SearchEditorListener(CatalogView owner) {
    this.owner = owner;
  }

  @Override
  public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    CatalogView catalogView = this.owner;
    CatalogueView catalogue = catalogView.host;
    // 3 = EditorInfo.IME_ACTION_SEARCH
    if (actionId != 3) {
      // Returning false leaves other actions to default handling.
      return false;
    }
    catalogue.mainHandler.removeCallbacks(catalogView.refreshTask);
    catalogView.ready = false;
    catalogue.hideKeyboard();

    EditText field = catalogView.searchField;
    if (field != null) {
      String text = field.getText().toString().trim();
      // An unchanged query skips load, but the refresh stays cancelled and ready stays false.
      if (!text.equals(catalogView.query)) {
        catalogView.query = text;
        catalogView.load(true);
      }
    }

    // true consumes the search action even when nothing reloads.
    return true;
  }
}
