/*
 * Builds a full-width horizontal carousel: a FrameLayout sized to the owner's hero height holds a
 * paging RecyclerView fed by a CatalogAdapter, with a 16 dp PageDotsView pinned over its bottom
 * edge. The constructor wires these in a fixed order: layout params, list and adapter, snap
 * helper, indicator, then a ScrollListener that receives this view. getCurrentPosition works out
 * which item sits at the list's horizontal center from the children currently laid out.
 */
package app.ui;

import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import d2.i1_2;
import d2.t0_2;
import d2.PageSnapHelper;
import d2.ScrollCallback;
import d2.ScrollListener;

import java.util.ArrayList;

/** Horizontal carousel with a page indicator along its bottom edge. */
public final class CarouselView extends i1_2 {
    public final RecyclerView recycler;
    public final LinearLayoutManager layoutManager;
    public final CatalogAdapter adapter;
    public final PageDotsView scrollBar;
    public final CatalogueView owner;
    public int selectedPosition = -1;

    /**
     * Creates the FrameLayout first, so that the private constructor can pass it to super before
     * any field is set.
     */
    public CarouselView(CatalogueView c) {
        this(c, new FrameLayout(c.activity));
    }

    private CarouselView(CatalogueView c, FrameLayout layout) {
        super(layout);
        owner = c;
        adapter = new CatalogAdapter(c, 0);
        // Width -1 is match-parent, and the height comes from the owner's heroHeight.
        layout.setLayoutParams(new t0_2(-1, c.heroHeight()));

        recycler = new RecyclerView(c.activity, null);
        layoutManager = new LinearLayoutManager(RecyclerView.HORIZONTAL);
        recycler.setLayoutManager(layoutManager);
        recycler.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        recycler.setAdapter(adapter);

        // Attach a snap helper to the list.
        PageSnapHelper snapHelper = new PageSnapHelper();
        RecyclerView previous = snapHelper.recyclerView;
        // Rebinding is skipped when the helper already points at this list; otherwise its scroll
        // and fling listeners are first removed from any earlier list.
        if (previous != recycler) {
            ScrollCallback snapListener = snapHelper.scrollListener;
            if (previous != null) {
                ArrayList listeners = previous.i0;
                if (listeners != null) {
                    listeners.remove(snapListener);
                }
                snapHelper.recyclerView.setOnFlingListener(null);
            }
            snapHelper.recyclerView = recycler;
            // A list holds only one fling listener, so an existing one is reported as an error
            // rather than replaced.
            if (recycler.getOnFlingListener() != null) {
                throw new IllegalStateException("An instance of OnFlingListener already set.");
            }
            snapHelper.recyclerView.g(snapListener);
            snapHelper.recyclerView.setOnFlingListener(snapHelper);
            new Scroller(snapHelper.recyclerView.getContext(), new DecelerateInterpolator());
            snapHelper.snapToNearest();
        }
        layout.addView(recycler, new FrameLayout.LayoutParams(-1, -1));

        scrollBar = new PageDotsView(c, c.activity);
        // Added after the list, so the FrameLayout draws the 16 dp indicator on top of the list's
        // bottom edge.
        layout.addView(scrollBar, new FrameLayout.LayoutParams(-1, c.dp(16f), Gravity.BOTTOM));

        recycler.g(new ScrollListener(2, this));
    }

    /** Returns the position of the child closest to the horizontal center, or the layout manager's position if none is found. */
    public final int getCurrentPosition() {
        // Example: with a list 1080 wide the center is 540; a child spanning 400 to 1000 has
        // midpoint 700, which is 160 away.
        View closest = null; int distance = Integer.MAX_VALUE, center = recycler.getWidth() / 2;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            int fromCenter = Math.abs((child.getLeft() + child.getRight()) / 2 - center);
            // The strict comparison keeps the earlier child when two are equally far from the
            // center.
            if (fromCenter < distance) { closest = child; distance = fromCenter; }
        }
        // With no children, closest stays null and the chain ends at -1, which triggers the
        // fallback.
        i1_2 holder = closest == null ? null : RecyclerView.I(closest);
        RecyclerView holderRecycler = holder == null ? null : holder.ownerRecycler;
        int position = holderRecycler == null ? -1 : holderRecycler.F(holder);
        return position == -1 ? layoutManager.G0() : position;
    }

}
