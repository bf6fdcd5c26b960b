// Stand-in for GridLayoutManager.SpanSizeLookup (androidx.recyclerview, minified as d2.v_2; library not
// served). The base answers 1 like the library's default lookup.
package d2;

public class v_2 {
    /** getSpanSize */
    public int c(int position) {
        return 1;
    }
}
