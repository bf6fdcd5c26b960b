// Stand-in for RecyclerView's GridLayoutManager (androidx.recyclerview, library not served; members under
// the minified names callers use): vertical grid of F spans, item span sizes from the lookup K.
package androidx.recyclerview.widget;

import d2.v_2;

public class GridLayoutManager extends LinearLayoutManager {
    /** spanCount */
    public int F;
    /** spanSizeLookup */
    public v_2 K = new v_2();

    public GridLayoutManager(int spanCount) {
        super(1);
        F = Math.max(1, spanCount);
    }

    /** setSpanCount */
    public void i1(int spanCount) {
        // A span count below 1 becomes 1 in this stub, where the library throws
        // IllegalArgumentException.
        F = Math.max(1, spanCount);
        if (recyclerView != null) recyclerView.requestLayout();
    }

    @Override
    int spanCount() {
        return F;
    }

    @Override
    int spanSize(int position) {
        return Math.max(1, Math.min(F, K.c(position)));
    }
}
