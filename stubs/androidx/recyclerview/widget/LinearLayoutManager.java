// Stand-in for RecyclerView's LinearLayoutManager (androidx.recyclerview, library not served; members under
// the minified names callers use). It keeps orientation and the scroll anchor; RecyclerView fills the rows.
package androidx.recyclerview.widget;

import android.os.Bundle;
import android.os.Parcelable;

public class LinearLayoutManager {
    public final int orientation;
    /** initialPrefetchItemCount */
    public int C = 2;
    RecyclerView recyclerView;
    /** Adapter position laid out first, and its start's distance from the padding edge. */
    int anchorPosition;
    int anchorOffset;
    int firstVisible = -1;
    int lastVisible = -1;

    public LinearLayoutManager(int orientation) {
        this.orientation = orientation;
    }

    int spanCount() {
        return 1;
    }

    int spanSize(int position) {
        return 1;
    }

    /** findFirstVisibleItemPosition */
    public int G0() {
        return firstVisible;
    }

    /** findLastVisibleItemPosition */
    public int H0() {
        return lastVisible;
    }

    /** scrollToPosition */
    public void k0(int position) {
        scrollToPositionWithOffset(position, 0);
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        anchorPosition = Math.max(0, position);
        anchorOffset = offset;
        if (recyclerView != null) recyclerView.requestLayout();
    }

    /** onSaveInstanceState */
    public Parcelable b0() {
        // State is a Bundle holding position and offset here, whereas the library returns its own
        // SavedState parcelable and restores only from that.
        Bundle state = new Bundle();
        state.putInt("position", firstVisible >= 0 ? firstVisible : anchorPosition);
        state.putInt("offset", firstVisible >= 0 ? anchorOffset : 0);
        return state;
    }

    /** onRestoreInstanceState */
    public void a0(Parcelable state) {
        if (state instanceof Bundle) {
            scrollToPositionWithOffset(((Bundle) state).getInt("position"), ((Bundle) state).getInt("offset"));
        }
    }
}
