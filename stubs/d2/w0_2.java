// Stand-in for RecycledViewPool.ScrapData (androidx.recyclerview, minified as d2.w0_2; library not served).
package d2;

import java.util.ArrayList;

public final class w0_2 {
    /** scrap heap */
    public final ArrayList<i1_2> a = new ArrayList<>();
    /** max scrap */
    public int b = 5;
}
