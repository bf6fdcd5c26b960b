// Stand-in for RecyclerView.OnScrollListener (androidx.recyclerview, named d2.ScrollCallback by the callers;
// library not served).
package d2;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ScrollCallback {
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    }

    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    }
}
