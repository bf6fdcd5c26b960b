/*
 * Holds a list of items that is created once, plus a dirty flag that starts false.
 */
package app.ui;

import java.util.ArrayList;

public final class ListState {
    public final ArrayList items;
    public boolean dirty;

    public ListState() {
        this.items = new ArrayList();
    }
}
