// Stand-in for RecyclerView.ItemDecoration (androidx.recyclerview, minified as d2.p0_2; library not served):
// offsets only, it draws nothing.
package d2;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class p0_2 {
    /** getItemOffsets */
    public void a(Rect outRect, View view, RecyclerView parent) {
        outRect.set(0, 0, 0, 0);
    }
}
