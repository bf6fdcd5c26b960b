/*
 * For each adapter position, answers either 1 or the value F of the owner's layout manager, based
 * on the owner's rows list. Kind 0 serves a CatalogueView and any other kind serves a CatalogView.
 */
package app.ui;

import java.util.ArrayList;

public final class GridSpanSizeLookup extends d2.v_2 {
    public final int kind;
    public final Object owner;

    public GridSpanSizeLookup(int kind, Object owner) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    // Items with index 6 take one span; everything else spans the full row.
    @Override
    public final int c(int position) {
        switch (kind) {
            case 0: {
                CatalogueView catalogue = (CatalogueView) owner;
                ArrayList rows = catalogue.rows;
                // Positions past the end of rows also get F, because the size check short-circuits
                // before rows.get is called.
                return position >= rows.size() || ((ItemInfo) rows.get(position)).index != 6 ? catalogue.gridLayoutManager.F : 1;
            }
            default: {
                CatalogView catalog = (CatalogView) owner;
                ArrayList rows = catalog.rows;
                return position >= rows.size() || ((ItemInfo) rows.get(position)).index != 6 ? catalog.layoutManager.F : 1;
            }
        }
    }
}
