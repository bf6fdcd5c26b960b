// Stand-in for RecyclerView.LayoutParams (androidx.recyclerview, minified as d2.t0_2; library not served).
package d2;

import android.view.ViewGroup;

public class t0_2 extends ViewGroup.MarginLayoutParams {
    /** The holder whose itemView carries these params (mViewHolder). */
    public i1_2 holder;

    public t0_2(int width, int height) {
        super(width, height);
    }

    public t0_2(ViewGroup.LayoutParams source) {
        super(source);
    }
}
