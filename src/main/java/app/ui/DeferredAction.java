/*
 * Packs two kinds of posted work into one Runnable: each constructor fixes kind and fills the four
 * shared fields, and run casts those fields back according to kind, so what a field holds depends
 * on which constructor built the object. Both branches check again that their view is still usable
 * before acting, because the work runs later than it was created.
 */
package app.ui;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Kind 0 loads an image into a still-alive view, kind 1 scrolls a row to one of its children.
 */
public final class DeferredAction implements Runnable {
    /**
     * Set to 0 or 1 by the constructors; run treats any value other than 0 as the scroll case.
     */
    public final int kind;
    public final Object owner;
    public final Object target;
    public final int number;
    public final Object payload;

    public DeferredAction(ImageLoader loader, WeakReference viewRef, String url, int size) {
        kind = 0;
        this.owner = loader;
        this.target = viewRef;
        this.payload = url;
        this.number = size;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ImageLoader loader = (ImageLoader) owner;
                WeakReference viewRef = (WeakReference) target;
                String url = (String) payload;
                // The view is held weakly, so a view collected before this runs is skipped without
                // error.
                ImageView view = (ImageView) viewRef.get();
                if (view != null) {
                    loader.loadNow(view, url, number);
                }
                return;
            }
            default: {
                CatalogueView catalogueView = (CatalogueView) owner;
                HorizontalScrollView scroll = (HorizontalScrollView) target;
                LinearLayout row = (LinearLayout) payload;
                // Stops if the screen was released or the scroll view is detached; the index check
                // below also ignores a child removed since posting.
                if (catalogueView.released || !scroll.isAttachedToWindow()) {
                    return;
                }
                if (number < row.getChildCount()) {
                    View v = row.getChildAt(number);
                    // Places the child 24 dp in from the left edge, clamped at 0: a child at left
                    // 30 px with dp(24f) = 48 gives -18, so the row scrolls to 0.
                    int x = v.getLeft() - catalogueView.dp(24f);
                    if (x < 0) {
                        x = 0;
                    }
                    scroll.smoothScrollTo(x, 0);
                }
                return;
            }
        }
    }

    public DeferredAction(CatalogueView catalogueView, HorizontalScrollView scroll, int index, LinearLayout row) {
        kind = 1;
        this.owner = catalogueView;
        this.target = scroll;
        this.number = index;
        this.payload = row;
    }
}
