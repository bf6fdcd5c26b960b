// Stand-in for RecyclerView.Adapter (androidx.recyclerview, minified as d2.j0_2; library not served).
// a = item count, b = item id, c = view type, d = bind, e = create, f/g = attached/detached, h = recycled.
package d2;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class j0_2 {
    /** The adapter's observers (the lists showing it). */
    public final Observable a = new Observable();
    /** hasStableIds */
    public boolean b;

    public abstract int a();

    public long b(int position) {
        return -1L;
    }

    public int c(int position) {
        return 0;
    }

    public abstract void d(i1_2 holder, int position);

    public abstract i1_2 e(ViewGroup parent, int viewType);

    public void f(i1_2 holder) {
    }

    public void g(i1_2 holder) {
    }

    public void h(i1_2 holder) {
    }

    /** AdapterDataObservable: a = hasObservers, b = notifyDataSetChanged, c = notifyItemChanged. */
    public static final class Observable {
        public final ArrayList<RecyclerView> observers = new ArrayList<>();

        public boolean a() {
            return !observers.isEmpty();
        }

        public void b() {
            for (int i = observers.size() - 1; i >= 0; i--) observers.get(i).dataSetChanged(-1);
        }

        public void c(int position) {
            for (int i = observers.size() - 1; i >= 0; i--) observers.get(i).dataSetChanged(position);
        }
    }
}
