/*
 * Computes per-item pixel offsets from the host CatalogueView's dp conversion and
 * horizontalPadding, and the kind fixed at construction picks the rule used for every item.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.regex.Pattern;

// Item offsets: kind 0 adds a fixed right gap; otherwise grid items that do not span all columns
// get evenly distributed column gaps and a bottom gap.
public final class GridSpacingDecoration extends d2.p0_2 {
  public final int kind;
  public final CatalogueView host;

  public GridSpacingDecoration(CatalogueView host, int kind) {
    super();
    this.kind = kind;
    this.host = host;
  }

  @Override
  public final void a(Rect outRect, View view, RecyclerView parent) {
    switch (this.kind) {
      case 0:
        CatalogueView owner = this.host;
        outRect.right = owner.dp(10.0F);
        return;
      default:
        CatalogueView catalogue = this.host;
        if (view.getLayoutParams() instanceof d2.u_2) {
          d2.u_2 lp = (d2.u_2) view.getLayoutParams();
          int spanCount = ((GridLayoutManager) parent.getLayoutManager()).F;
          if (lp.f != spanCount) {
            Pattern pattern = CatalogueView.URL_PATTERN;
            float minDistance = catalogue.horizontalPadding();
            float maxDistance = catalogue.dp(10.0F);
            // Each item's spacing share is two edge paddings plus spanCount-1 inner gaps, split
            // evenly. With spanCount 3, padding 30 and gap 30, share = (60 + 60) / 3 = 40. For
            // lp.e 0, 1 and 2, scrollPos is 30, 20, 10 and right is 10, 20, 30, so each inner gap
            // sums to 30 and both edges get 30.
            float pageHeight = (minDistance * 2.0F + (spanCount - 1) * maxDistance) / spanCount;
            float scrollPos = lp.e * (maxDistance - pageHeight) + minDistance;
            outRect.left = Math.round(scrollPos);
            outRect.right = Math.round(pageHeight - scrollPos);
            outRect.bottom = catalogue.dp(18.0F);
          }
        }
        return;
    }
  }
}
