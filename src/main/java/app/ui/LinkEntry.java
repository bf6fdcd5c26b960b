/*
 * Holds a link's label and URL plus a description, which becomes an empty string when null is
 * passed.
 */
package app.ui;

public final class LinkEntry {
  public final String label;
  public final String url;
  public String description;

  public LinkEntry(String label, String url, String description) {
    this.description = "";
    this.label = label;
    this.url = url;
    this.description = description == null ? "" : description;
  }
}
