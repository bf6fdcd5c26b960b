// Stand-in for SwipeRefreshLayout.OnRefreshListener (androidx.swiperefreshlayout, minified as f2.j; library
// not served).
package f2;

public interface j {
    void onRefresh();
}
