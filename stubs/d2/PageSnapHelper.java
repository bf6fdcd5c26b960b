// Stand-in for RecyclerView's PagerSnapHelper (androidx.recyclerview, named d2.PageSnapHelper by the callers;
// library not served). The list is its fling listener; when scrolling settles it brings the page whose
// centre is nearest the list's centre to the start.
package d2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class PageSnapHelper {
    public RecyclerView recyclerView;
    public final ScrollCallback scrollListener = new ScrollCallback() {
        @Override
        public void onScrollStateChanged(RecyclerView list, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) snapToNearest();
        }
    };

    /** snapToTargetExistingView */
    public void snapToNearest() {
        RecyclerView list = recyclerView;
        if (list == null || list.getLayoutManager() == null) return;
        View nearest = null;
        // Measures only horizontal centres, unlike RecyclerView's PagerSnapHelper, which also
        // handles vertical layouts by their tops and bottoms.
        int distance = Integer.MAX_VALUE, center = list.getWidth() / 2;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            int d = Math.abs((child.getLeft() + child.getRight()) / 2 - center);
            if (d < distance) { nearest = child; distance = d; }
        }
        i1_2 holder = RecyclerView.I(nearest);
        int position = holder == null ? -1 : list.F(holder);
        if (position >= 0 && position != list.getLayoutManager().G0()) list.getLayoutManager().k0(position);
    }
}
