/*
 * Immutable catalogue entry holding its index, PageState, HighlightSpec and name; sizeBytes is
 * computed once from host.idFor(name), and the host itself is not kept.
 */
package app.ui;

import java.util.regex.Pattern;

public final class ItemInfo {
  public final int index;
  public final PageState type;
  public final HighlightSpec category;
  public final String name;
  public final long sizeBytes;

  public ItemInfo(CatalogueView host, int index, PageState type, HighlightSpec category, String name) {
    this.index = index;
    this.type = type;
    this.category = category;
    this.name = name;
    Pattern pattern = CatalogueView.URL_PATTERN;
    this.sizeBytes = host.idFor(name);
  }
}
