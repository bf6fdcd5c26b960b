/*
 * Fetches one page of catalogue search results for a query. mode picks the CatalogStore call and
 * whether the results are filtered. The two constructors differ only in argument order.
 */
package app.ui;

import java.io.IOException;

public final class QueryJob implements Parser {
  public final CatalogStore api;
  public final String query;
  public final int page;
  public final int mode;

  public QueryJob(CatalogStore api, int page, String query, int mode) {
    this.mode = mode;
    this.api = api;
    this.page = page;
    this.query = query;
  }

  public QueryJob(CatalogStore api, String query, int page, int mode) {
    this.mode = mode;
    this.api = api;
    this.query = query;
    this.page = page;
  }

  @Override
  public Object parse(CatalogFetchTask parser)
      throws IOException, ApiException {
    ListState listState;
    switch (mode) {
      // Keeps only entries whose dubbed flag is set and carries the dirty flag over. Example:
      // three results with one dubbed return a list of one.
      case 0:
        listState = this.api.searchList(this.page, this.query, parser);
        ListState filtered = new ListState();
        filtered.dirty = listState.dirty;
        for (Object entry : listState.items) {
          HighlightSpec item = (HighlightSpec) entry;
          if (item.dubbed) {
            filtered.items.add(item);
          }
        }
        return filtered;
      case 1:
        return this.api.search(this.page, this.query, parser);
      case 2:
      // Modes 2 and 3 return the searchList result unchanged.
      case 3:
        listState = this.api.searchList(this.page, this.query, parser);
        return listState;
      // Any other mode uses search, just like mode 1.
      default:
        return this.api.search(this.page, this.query, parser);
    }
  }
}
