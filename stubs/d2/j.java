// Stand-in for RecyclerView's DefaultItemAnimator (androidx.recyclerview, minified as d2.j; library not
// served). It animates nothing; callers only switch change animations off.
package d2;

public final class j {
    /** supportsChangeAnimations */
    public boolean g = true;
}
