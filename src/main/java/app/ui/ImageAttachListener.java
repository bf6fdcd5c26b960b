/*
 * Ties an ImageLoader's loads to window attachment. On attach, an ImageView that has a recorded
 * request, no running task and no drawable is loaded again with that request's name and code. On
 * detach, the view is handed to detachView.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

/** Restarts a pending image load when its view is attached again, and detaches it when removed. */
public final class ImageAttachListener implements View.OnAttachStateChangeListener {

    public final ImageLoader owner;

    public ImageAttachListener(ImageLoader owner) {
        this.owner = owner;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        ImageLoader loader = this.owner;

        // Nothing restarts once the loader is closed, and requests are looked up only for
        // ImageViews.
        if (!loader.closed.get() && v instanceof ImageView) {
            ImageView view = (ImageView) v;

            NameAndCode request = (NameAndCode) loader.viewRequests.get(view);
            if (request != null && !loader.viewTasks.containsKey(view)) {
                if (view.getDrawable() == null) {
                    loader.loadNow(view, request.name, request.code);
                }
            }
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        if (v instanceof ImageView) {
            this.owner.detachView((ImageView) v);
        }
    }
}
