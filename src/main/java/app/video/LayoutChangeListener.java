/*
 * Only kind 2 does work, casting its target to the player controller; every other kind returns at
 * once.
 */
package app.video;

import android.view.View;

import app.ui.PlayerController;

/**
 * Layout listener picked by kind. Kind 2 watches the player surface: after a size change it
 * fits the video again and rebuilds an open suggestions screen for the new viewport.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (kind != 2) return;
        // Only size counts: a move that keeps width and height returns here, while a rotation from
        // 1080 to 1920 wide refits the video.
        if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
        PlayerController player = (PlayerController) target;
        player.updateResizeMode();
        View layer = player.suggestionsLayer;
        // Rebuilding needs the layer visible and a changed viewport key, so a size change that
        // maps to the same key costs nothing.
        if (layer != null && layer.getVisibility() == View.VISIBLE
                && !player.viewportKey.equals(player.computeViewportKey())) {
            player.buildSuggestions();
        }
    }
}
