// Stand-in for androidx RecyclerView (library not served; members under the minified names callers use).
// It really asks its Adapter (d2.j0_2) for count, view types and ids, creates, binds and recycles
// ViewHolders (d2.i1_2) through a RecycledViewPool (d2.x0_2), and lays the visible rows out in a
// list or grid per its LayoutManager, with item decoration offsets. Scrolling is by position only
// (no touch, fling or animation); scroll listeners hear state changes and onScrolled after a layout
// that changed the visible range, as in the library.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import d2.ScrollCallback;
import d2.i1_2;
import d2.j;
import d2.j0_2;
import d2.p0_2;
import d2.t0_2;
import d2.u_2;
import d2.x0_2;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_SETTLING = 2;

    /** Scroll listeners (mScrollListeners). */
    public ArrayList<ScrollCallback> i0;
    private final ArrayList<p0_2> decorations = new ArrayList<>();
    private final j itemAnimator = new j();
    private j0_2 adapter;
    private LinearLayoutManager layout;
    private x0_2 pool = new x0_2();
    private boolean sharedPool;
    private Object onFlingListener;
    private int scrollState;
    private int laidFirst = -1, laidLast = -1;
    /** Where measure placed each child, read back by onLayout. */
    private final ArrayList<Rect> frames = new ArrayList<>();

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LinearLayoutManager manager) {
        recycleAll();
        if (layout != null) layout.recyclerView = null;
        layout = manager;
        if (manager != null) manager.recyclerView = this;
        requestLayout();
    }

    public LinearLayoutManager getLayoutManager() {
        return layout;
    }

    public void setAdapter(j0_2 newAdapter) {
        setLayoutFrozen(false);
        d0(newAdapter, false, true);
        requestLayout();
    }

    /** setAdapterInternal: unhooks the old adapter (its rows go back to the pool) and hooks the new one. */
    public void d0(j0_2 newAdapter, boolean compatibleWithPrevious, boolean removeAndRecycleViews) {
        if (adapter != null) adapter.a.observers.remove(this);
        // Rows go back to the pool whatever removeAndRecycleViews says, whereas the library keeps
        // them when compatibleWithPrevious is true and removeAndRecycleViews is false.
        recycleAll();
        if (!compatibleWithPrevious && !sharedPool) pool.a();
        adapter = newAdapter;
        if (newAdapter != null) newAdapter.a.observers.add(this);
    }

    /** processDataSetCompletelyChanged */
    public void U(boolean dispatchItemsChanged) {
        // The argument is ignored in this stub, whereas the library remembers it so that the
        // layout manager is told on the next layout that items changed.
        dataSetChanged(-1);
    }

    /** Called by the adapter's observable: a position, or -1 for the whole data set, needs rebinding. */
    public void dataSetChanged(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            i1_2 holder = I(getChildAt(i));
            if (holder != null && (position < 0 || holder.position == position)) holder.invalid = true;
        }
        requestLayout();
    }

    /** addItemDecoration */
    public void f(p0_2 decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    /** addOnScrollListener */
    public void g(ScrollCallback listener) {
        if (i0 == null) i0 = new ArrayList<>();
        i0.add(listener);
    }

    public void setOnFlingListener(Object listener) {
        onFlingListener = listener;
    }

    public Object getOnFlingListener() {
        return onFlingListener;
    }

    /** getChildViewHolderInt */
    public static i1_2 I(View child) {
        ViewGroup.LayoutParams lp = child == null ? null : child.getLayoutParams();
        return lp instanceof t0_2 ? ((t0_2) lp).holder : null;
    }

    /** getChildViewHolder */
    public i1_2 H(View child) {
        if (child.getParent() != this) {
            throw new IllegalArgumentException("View " + child + " is not a direct child of " + this);
        }
        return I(child);
    }

    /** getAdapterPosition of a holder laid out here, else -1 (NO_POSITION). */
    public int F(i1_2 holder) {
        return holder.ownerRecycler == this && !holder.invalid ? holder.position : -1;
    }

    public int getScrollState() {
        return scrollState;
    }

    private void setScrollState(int state) {
        if (state == scrollState) return;
        scrollState = state;
        if (i0 != null) {
            for (int i = i0.size() - 1; i >= 0; i--) i0.get(i).onScrollStateChanged(this, state);
        }
    }

    /** The stand-in does not animate: it settles on the position at once. */
    public void smoothScrollToPosition(int position) {
        if (layout == null) return;
        // Listeners hear SETTLING and IDLE back to back, and any onScrolled comes only at the next
        // layout, after IDLE, whereas the library reports onScrolled while it settles.
        setScrollState(SCROLL_STATE_SETTLING);
        layout.k0(position);
        setScrollState(SCROLL_STATE_IDLE);
    }

    /** stopScroll */
    public void c0() {
        setScrollState(SCROLL_STATE_IDLE);
    }

    public x0_2 getRecycledViewPool() {
        return pool;
    }

    public void setRecycledViewPool(x0_2 pool) {
        recycleAll();
        sharedPool = pool != null;
        this.pool = pool != null ? pool : new x0_2();
    }

    /**
     * Ignored: rows leaving the screen go straight to the pool here, whereas the library first
     * keeps this many in a cache that needs no rebinding.
     */
    public void setItemViewCacheSize(int size) {
    }

    /**
     * Ignored: every change here requests a full layout, whereas the library with a fixed size can
     * skip requestLayout for item-range changes.
     */
    public void setHasFixedSize(boolean fixed) {
    }

    /**
     * Ignored: layout and scrolling go on here, whereas the library holds both off while frozen.
     */
    public void setLayoutFrozen(boolean frozen) {
    }

    public j getItemAnimator() {
        return itemAnimator;
    }

    /** Takes every row out and hands it to the current adapter's detach/recycle callbacks and the pool. */
    private void recycleAll() {
        ArrayList<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) children.add(getChildAt(i));
        removeAllViewsInLayout();
        for (View child : children) recycle(I(child));
        frames.clear();
        laidFirst = laidLast = -1;
        if (layout != null) layout.firstVisible = layout.lastVisible = -1;
    }

    private void recycle(i1_2 holder) {
        if (holder == null) return;
        if (adapter != null) {
            adapter.g(holder);
            adapter.h(holder);
        }
        pool.put(holder);
    }

    // Android measures a child of a scrolling list like the library's LayoutManager.getChildMeasureSpec.
    private static int childSpec(int parentSize, int parentMode, int padding, int dimension, boolean canScroll) {
        int size = Math.max(0, parentSize - padding);
        if (dimension >= 0) return MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY);
        if (canScroll) {
            if (dimension == ViewGroup.LayoutParams.MATCH_PARENT && parentMode != MeasureSpec.UNSPECIFIED) {
                return MeasureSpec.makeMeasureSpec(size, parentMode);
            }
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        if (parentMode == MeasureSpec.UNSPECIFIED) return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        return MeasureSpec.makeMeasureSpec(size, dimension == ViewGroup.LayoutParams.MATCH_PARENT ? parentMode : MeasureSpec.AT_MOST);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int padLeft = getPaddingLeft(), padTop = getPaddingTop();
        int padH = padLeft + getPaddingRight(), padV = padTop + getPaddingBottom();
        if (layout == null || adapter == null) {
            recycleAll();
            // Only padding is resolved against the specs here, whereas the library's default
            // measure also honors the view's minimum width and height.
            setMeasuredDimension(resolveSize(padH, widthSpec), resolveSize(padV, heightSpec));
            return;
        }
        boolean vertical = layout.orientation == VERTICAL;
        int mainSpec = vertical ? heightSpec : widthSpec, crossSpec = vertical ? widthSpec : heightSpec;
        int mainPad = vertical ? padV : padH, crossPad = vertical ? padH : padV;
        int mainStart = vertical ? padTop : padLeft, crossStart = vertical ? padLeft : padTop;
        int mainMode = MeasureSpec.getMode(mainSpec), crossMode = MeasureSpec.getMode(crossSpec);
        int mainSize = MeasureSpec.getSize(mainSpec), crossSize = MeasureSpec.getSize(crossSpec);
        int mainEnd = mainMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : mainStart + Math.max(0, mainSize - mainPad);
        int crossAvail = Math.max(0, crossSize - crossPad);

        int count = adapter.a();
        int spans = layout.spanCount();
        int anchor = rowStart(Math.min(layout.anchorPosition, Math.max(0, count - 1)), spans);
        int main, crossUsed, first, last;
        Rect insets = new Rect(), offset = new Rect();
        for (;;) {
            // Rows on screen now are taken off (still attached to the window) and reused where they fit.
            ArrayList<i1_2> old = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++) {
                i1_2 holder = I(getChildAt(i));
                if (holder != null) old.add(holder);
            }
            detachAllViewsFromParent();
            frames.clear();

            main = mainStart + (anchor == layout.anchorPosition ? layout.anchorOffset : 0);
            crossUsed = 0;
            first = last = -1;
            int position = anchor;
            while (position < count && main < mainEnd) {
                int rowExtent = 0, used = 0;
                int rowFirstChild = getChildCount();
                while (position < count) {
                    int span = layout.spanSize(position);
                    if (used > 0 && used + span > spans) break;
                    i1_2 holder = obtain(old, position);
                    View view = holder.a;
                    t0_2 lp = layoutParams(view.getLayoutParams(), spans > 1);
                    lp.holder = holder;
                    if (lp instanceof u_2) { ((u_2) lp).e = used; ((u_2) lp).f = span; }
                    if (view.getLayoutParams() != lp) view.setLayoutParams(lp);
                    if (holder.ownerRecycler == this && view.getParent() == null && old.remove(holder)) {
                        attachViewToParent(view, -1, lp);
                    } else {
                        old.remove(holder);
                        holder.ownerRecycler = this;
                        addViewInLayout(view, -1, lp, true);
                        adapter.f(holder);
                    }
                    insets.setEmpty();
                    for (p0_2 decoration : decorations) {
                        offset.setEmpty();
                        decoration.a(offset, view, this);
                        insets.left += offset.left; insets.top += offset.top;
                        insets.right += offset.right; insets.bottom += offset.bottom;
                    }
                    int cellStart = crossAvail * used / spans, cellEnd = crossAvail * (used + span) / spans;
                    int marginsH = lp.leftMargin + lp.rightMargin + insets.left + insets.right;
                    int marginsV = lp.topMargin + lp.bottomMargin + insets.top + insets.bottom;
                    int crossWidth = vertical ? lp.width : lp.height;
                    // In a grid each child is measured EXACTLY at its cell's cross size, less
                    // margins and insets, whatever its own width says, whereas GridLayoutManager
                    // passes that width through getChildMeasureSpec, so a fixed or wrap-content
                    // width is kept.
                    int cross = spans > 1
                            ? MeasureSpec.makeMeasureSpec(Math.max(0, cellEnd - cellStart - marginsH), MeasureSpec.EXACTLY)
                            : childSpec(crossAvail, crossMode, vertical ? marginsH : marginsV, crossWidth, false);
                    int along = childSpec(Math.max(0, mainSize - mainPad), mainMode, vertical ? marginsV : marginsH,
                            vertical ? lp.height : lp.width, true);
                    if (vertical) view.measure(cross, along); else view.measure(along, cross);
                    int w = view.getMeasuredWidth(), h = view.getMeasuredHeight();
                    int x, y;
                    if (vertical) {
                        x = crossStart + cellStart + lp.leftMargin + insets.left;
                        y = main + lp.topMargin + insets.top;
                        rowExtent = Math.max(rowExtent, h + marginsV);
                        crossUsed = Math.max(crossUsed, cellStart + w + marginsH);
                    } else {
                        x = main + lp.leftMargin + insets.left;
                        y = crossStart + lp.topMargin + insets.top;
                        rowExtent = Math.max(rowExtent, w + marginsH);
                        crossUsed = Math.max(crossUsed, h + marginsV);
                    }
                    frames.add(new Rect(x, y, x + w, y + h));
                    if (first < 0) first = position;
                    last = position;
                    used += span;
                    position++;
                    if (used >= spans) break;
                }
                main += rowExtent;
                if (rowFirstChild == getChildCount()) break;
            }
            for (i1_2 holder : old) {
                removeDetachedView(holder.a, false);
                recycle(holder);
            }
            // Rows that end short of the bottom (data shrank, or scrolled near the end) pull earlier rows in.
            if (main >= mainEnd || anchor == 0) break;
            layout.anchorPosition = anchor = rowStart(anchor - 1, spans);
            layout.anchorOffset = 0;
        }
        layout.firstVisible = first;
        layout.lastVisible = last;
        int usedMain = main - mainStart + mainPad, usedCross = crossUsed + crossPad;
        setMeasuredDimension(resolveSize(vertical ? usedCross : usedMain, widthSpec),
                resolveSize(vertical ? usedMain : usedCross, heightSpec));
    }

    /** The first position of the grid row holding this position (the position itself in a list). */
    private int rowStart(int position, int spans) {
        int start = position;
        if (spans > 1) {
            start = 0;
            for (int p = 0, used = 0; p < position; p++) {
                int size = layout.spanSize(p);
                if (used + size > spans) { used = 0; start = p; }
                used += size;
                if (used == spans) { used = 0; start = p + 1; }
            }
        }
        return start;
    }

    /** A holder for a position: the one showing it (by stable id or position and type), else pool, else new. */
    private i1_2 obtain(ArrayList<i1_2> old, int position) {
        int type = adapter.c(position);
        long id = adapter.b ? adapter.b(position) : -1L;
        i1_2 holder = null;
        for (i1_2 candidate : old) {
            if (candidate.viewType == type && (adapter.b ? candidate.itemId == id : candidate.position == position)) {
                holder = candidate;
                break;
            }
        }
        if (holder == null) holder = pool.get(type);
        if (holder == null) {
            holder = adapter.e(this, type);
            holder.viewType = type;
        }
        if (holder.invalid || holder.position != position) {
            holder.position = position;
            holder.itemId = id;
            holder.invalid = false;
            adapter.d(holder, position);
        }
        return holder;
    }

    private static t0_2 layoutParams(ViewGroup.LayoutParams source, boolean grid) {
        if (grid ? source instanceof u_2 : source instanceof t0_2) return (t0_2) source;
        // A view with no layout params gets MATCH_PARENT by WRAP_CONTENT in any orientation,
        // whereas the library's LinearLayoutManager gives WRAP_CONTENT both ways and
        // GridLayoutManager swaps them for a horizontal grid.
        t0_2 lp = source == null ? new t0_2(-1, -2)
                : grid ? new u_2(source) : new t0_2(source);
        if (source instanceof MarginLayoutParams) {
            MarginLayoutParams m = (MarginLayoutParams) source;
            lp.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
        }
        return lp;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount() && i < frames.size(); i++) {
            Rect frame = frames.get(i);
            getChildAt(i).layout(frame.left, frame.top, frame.right, frame.bottom);
        }
        int first = layout == null ? -1 : layout.firstVisible, last = layout == null ? -1 : layout.lastVisible;
        boolean rangeChanged = first != laidFirst || last != laidLast;
        laidFirst = first;
        laidLast = last;
        if (rangeChanged && i0 != null) {
            // Listeners only ever get dx and dy of 0 here, because scrolls are relayouts, whereas
            // the library reports pixel distances for touch and smooth scrolls.
            for (int i = i0.size() - 1; i >= 0; i--) i0.get(i).onScrolled(this, 0, 0);
        }
    }
}
