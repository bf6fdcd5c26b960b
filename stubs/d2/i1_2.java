// Stand-in for RecyclerView's ViewHolder (androidx.recyclerview, minified as d2.i1_2; library not served).
package d2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class i1_2 {
    /** itemView */
    public final View a;
    /** The RecyclerView this holder is laid out in, or null. */
    public RecyclerView ownerRecycler;
    // Kept by the stand-in's RecyclerView: adapter position, view type, stable id, needs rebinding.
    public int position = -1;
    public int viewType;
    public long itemId = -1;
    public boolean invalid = true;

    public i1_2(View itemView) {
        if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
        a = itemView;
    }
}
