/*
 * A dialog with no title bar, plus static factories for its styled buttons and icon option rows.
 * show first displays the window, then fits its width to the screen, then plays an entrance
 * animation on body. The three button fields are public and are not assigned in this class.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import net.calnorix.geny.MainActivity;

public final class StyledDialog extends Dialog {
    public final Theme theme;
    public final LinearLayout body;
    public DimmableTextView negativeButton;
    public DimmableTextView positiveButton;
    public DimmableTextView neutralButton;

    public StyledDialog(MainActivity activity, Theme theme, LinearLayout linearLayout) {
        super(activity);
        this.theme = theme;
        this.body = linearLayout;
        // 1 is FEATURE_NO_TITLE, which must be requested before any content is added, hence in the
        // constructor.
        requestWindowFeature(1);
    }

    /**
     * startColor and endColor are used only by style 0. Style 2 buttons have a 48 dp minimum
     * height and all others 52 dp. Every style gets a ripple, focus, click handling and the press
     * animation.
     */
    public static DimmableTextView createButton(Activity activity, Theme theme, String text, int style, int startColor, int endColor) {
        DimmableTextView dimmableTextView = new DimmableTextView(activity);
        dimmableTextView.setText(text);
        dimmableTextView.setTextSize(15.0f);
        dimmableTextView.setTypeface(Theme.BOLD_TYPEFACE);
        dimmableTextView.setIncludeFontPadding(false);
        // 17 is Gravity.CENTER.
        dimmableTextView.setGravity(17);
        dimmableTextView.setMinHeight(theme.dp(style == 2 ? 48.0f : 52.0f));
        dimmableTextView.setPadding(theme.dp(18.0f), theme.dp(12.0f), theme.dp(18.0f), theme.dp(12.0f));
        // 0: gradient, 1: filled, otherwise: plain text button.
        if (style == 0) {
            dimmableTextView.setTextColor(-1);
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor, endColor});
            gradient.setCornerRadius(theme.dp(16.0f));
            dimmableTextView.setBackground(theme.createRipple(gradient, 16.0f));
        } else if (style == 1) {
            dimmableTextView.setTextColor(theme.iconColor);
            dimmableTextView.setBackground(theme.createRipple(theme.createRoundedDrawable(16.0f, theme.shadowColor, 0), 16.0f));
        } else {
            dimmableTextView.setTextColor(theme.errorColor);
            dimmableTextView.setBackground(theme.createRipple(null, 16.0f));
        }
        dimmableTextView.setFocusable(true);
        dimmableTextView.setClickable(true);
        Theme.setPressAnimator(dimmableTextView);
        dimmableTextView.setAccessibilityDelegate(new ButtonAccessibilityDelegate(0));
        return dimmableTextView;
    }

    /**
     * A square of size dp with a tinted rounded background and a centered icon at half that size.
     * Size 40 gives a 20 dp icon and a radius argument of 12.8. The tint alpha is 48 on dark
     * themes and 34 on light ones.
     */
    public static LinearLayout createOptionRow(Activity activity, Theme theme, String icon, int color, int size) {
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setGravity(17);
        linearLayout.setBackground(theme.createRoundedDrawable(size * 0.32f, Theme.withAlpha(color, theme.dark ? 48 : 34), 0));
        IconView iconView = new IconView(activity, icon, color);
        float f = size * 0.5f;
        linearLayout.addView(iconView, new LinearLayout.LayoutParams(theme.dp(f), theme.dp(f)));
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(theme.dp((float) size), theme.dp((float) size)));
        return linearLayout;
    }

    public final void applyWindowSize() {
        Window window = getWindow();
        if (window != null) {
            int i = getContext().getResources().getDisplayMetrics().widthPixels;
            Theme theme = this.theme;
            // Width is the screen width minus 32 dp, capped at 440 dp, so a 360 dp screen gets 328
            // dp. -2 is WRAP_CONTENT for the height.
            window.setLayout(Math.min(i - theme.dp(32.0f), theme.dp(440.0f)), -2);
        }
    }

    @Override
    public final void show() {
        super.show();
        // Sized only after super.show has displayed the window.
        applyWindowSize();

        // With animations turned off in system settings, body keeps its current values and appears
        // at once.
        if (ValueAnimator.areAnimatorsEnabled()) {
            this.body.setAlpha(0.0f);
            this.body.setScaleX(0.94f);
            this.body.setScaleY(0.94f);
            // Starts fully transparent, at 94% scale and 14 dp lower, then eases to normal over
            // 220 ms.
            this.body.setTranslationY((float) this.theme.dp(14.0f));
            this.body.animate()
                    .alpha(1.0f)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .translationY(0.0f)
                    .setDuration(220)
                    .setInterpolator(new DecelerateInterpolator(1.6f))
                    .start();
        }
    }
}
