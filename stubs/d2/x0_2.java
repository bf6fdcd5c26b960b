// Stand-in for RecyclerView.RecycledViewPool (androidx.recyclerview, minified as d2.x0_2; library not
// served): holders kept per view type, shareable between lists.
package d2;

import android.util.SparseArray;

public final class x0_2 {
    private final SparseArray<w0_2> scrap = new SparseArray<>();

    /** clear */
    public void a() {
        for (int i = 0; i < scrap.size(); i++) scrap.valueAt(i).a.clear();
    }

    /** getScrapDataForType */
    public w0_2 b(int viewType) {
        w0_2 data = scrap.get(viewType);
        if (data == null) scrap.put(viewType, data = new w0_2());
        return data;
    }

    /** getRecycledView */
    public i1_2 get(int viewType) {
        w0_2 data = scrap.get(viewType);
        return data == null || data.a.isEmpty() ? null : data.a.remove(data.a.size() - 1);
    }

    /** putRecycledView */
    public void put(i1_2 holder) {
        w0_2 data = b(holder.viewType);
        holder.ownerRecycler = null;
        holder.position = -1;
        holder.invalid = true;
        if (data.a.size() < data.b) data.a.add(holder);
    }
}
