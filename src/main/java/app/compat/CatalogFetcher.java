/*
 * Parser run by the store's fetch tasks. It downloads the site's French home page through the
 * store, passing the task along for cancel checks, and turns the page's series links into a
 * ListState of cards.
 */
package app.compat;

import java.io.IOException;

import app.ui.ApiException;
import app.ui.CatalogFetchTask;
import app.ui.CatalogStore;
import app.ui.Parser;

/** Catalogue page parsers by kind; kind 9 reads the featured titles of the site's home page. */
public final class CatalogFetcher implements Parser {
    public final int kind;
    public final CatalogStore store;

    public CatalogFetcher(int kind, CatalogStore store) {
        this.kind = kind;
        this.store = store;
    }

    @Override
    public Object parse(CatalogFetchTask task) throws IOException, ApiException {
        return CatalogStore.parseCards(store.fetchHtml(CatalogStore.SITE + "/fr", task));
    }
}
