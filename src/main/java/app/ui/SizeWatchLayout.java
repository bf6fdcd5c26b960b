/*
 * A frame layout that records its size on the owning CatalogueView and queues a player UI refresh
 * on the main handler when the width changes. Height is stored on every valid change, while width
 * changes alone trigger the refresh.
 */
package app.ui;

import android.os.Handler;
import android.widget.FrameLayout;

import net.calnorix.geny.MainActivity;

public final class SizeWatchLayout extends FrameLayout {
    public final CatalogueView host;

    public SizeWatchLayout(CatalogueView host, MainActivity activity) {
        super(activity);
        this.host = host;
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        final CatalogueView view = host;
        final ActionRunnable reload = view.updatePlayerUiRunnable;
        final Handler handler = view.mainHandler;
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero width or a released view is ignored entirely.
        if (width <= 0 || view.released) return;
        view.heightOverride = height;
        if (width == view.widthOverride) return;
        // A width of 0 marks the first real layout.
        boolean wasUnknown = view.widthOverride == 0;
        view.widthOverride = width;
        // The first layout at full screen width needs no reload.
        if (wasUnknown
                && width == view.activity.getResources().getDisplayMetrics().widthPixels) return;
        // Removing before posting leaves at most one queued refresh, however many size changes
        // arrive before it runs.
        handler.removeCallbacks(reload);
        handler.post(reload);
    }
}
