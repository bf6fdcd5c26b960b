// Stand-in for androidx SwipeRefreshLayout (library not served; minified as f2.l_2, members under the names
// callers use). It lays its one child out over its whole area and keeps the refreshing state and the
// listener; there is no pull gesture and no spinner is drawn.
package f2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class l_2 extends ViewGroup {
    /** mOriginalOffsetTop, mSpinnerOffsetEnd */
    public int w, x;
    /** mUsingCustomStart */
    public boolean G;
    /** mRefreshing */
    public boolean c;
    private j listener;

    public l_2(Context context) {
        super(context);
    }

    /**
     * The colours are dropped here; SwipeRefreshLayout applies them to its progress spinner.
     */
    public void setColorSchemeColors(int... colors) {
    }

    /**
     * Ignored here, while SwipeRefreshLayout paints the spinner's circle with this colour.
     */
    public void setProgressBackgroundColorSchemeColor(int color) {
    }

    public void setOnRefreshListener(j refreshListener) {
        listener = refreshListener;
    }

    /** Set from code, as in the library, this does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        c = refreshing;
    }

    /** reset: the spinner goes back to its start. */
    public void g() {
        c = false;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }
}
