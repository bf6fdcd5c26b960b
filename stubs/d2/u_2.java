// Stand-in for GridLayoutManager.LayoutParams (androidx.recyclerview, minified as d2.u_2; library not served).
package d2;

import android.view.ViewGroup;

public final class u_2 extends t0_2 {
    /** span index */
    public int e = -1;
    /** span size */
    public int f;

    public u_2(ViewGroup.LayoutParams source) {
        super(source);
    }
}
