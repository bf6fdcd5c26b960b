/*
 * Mutable holder; its strings start empty and selectedIndex starts at -1.
 */
package app.ui;

public final class ListItem {
    public String title = "";
    public String subtitle = "";
    public int sortOrder;
    public int selectedIndex = -1;
}
