/*
 * Applies window insets to one of two targets chosen by kind: for kind 0 the PlayerController
 * receives the display cutout's safe insets, for any other kind the MainActivity root view and its
 * bottom bar are padded. Both branches return the insets unchanged.
 */
package app.ui;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import net.calnorix.geny.MainActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {

    public final int kind;
    public final Object target;

    public InsetsListener(int type, Object value) {
        kind = type;
        target = value;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int left = 0, top = 0, right = 0, bottom = 0;
        switch (kind) {
            case 0:
                PlayerController player = (PlayerController) target;
                // Cutout insets exist from API 28; on earlier releases, or with no cutout, all
                // four stay 0.
                if (Build.VERSION.SDK_INT >= 28) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        left = cutout.getSafeInsetLeft();
                        top = cutout.getSafeInsetTop();
                        right = cutout.getSafeInsetRight();
                        bottom = cutout.getSafeInsetBottom();
                    }
                }
                player.setInsets(left, top, right, bottom);
                return insets;
            default:
                MainActivity activity = (MainActivity) target;
                // From API 30 the combined system bar and cutout insets are read; older releases
                // fall back to the system window insets.
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets safeBars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                    left = safeBars.left;
                    top = safeBars.top;
                    right = safeBars.right;
                    bottom = safeBars.bottom;
                } else {
                    left = insets.getSystemWindowInsetLeft();
                    top = insets.getSystemWindowInsetTop();
                    right = insets.getSystemWindowInsetRight();
                    bottom = insets.getSystemWindowInsetBottom();
                }
                // The root view gets no bottom padding; the bottom inset goes to the bar instead.
                // Example: with a 48 px bottom inset the bar's bottom padding becomes dp(6) plus
                // 48.
                view.setPadding(left, top, right, 0);
                activity.bottomBar.setPadding(activity.dp(6.0F), activity.dp(6.0F), activity.dp(6.0F),
                    activity.dp(6.0F) + bottom);
                return insets;
        }
    }
}
