/*
 * Holds a light or dark color palette plus a MainActivity's display density, and builds drawables
 * and a press animation for views. Instance methods convert dp to pixels and use the palette's
 * ripple color, while the static helpers need no instance. Every color is fixed at construction,
 * so switching modes needs a new Theme.
 */
package app.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import net.calnorix.geny.MainActivity;

public final class Theme {
  /**
   * Style 0 is Typeface.NORMAL; the bold variant gets its weight from the medium family, not from
   * a bold style.
   */
  public static final Typeface REGULAR_TYPEFACE = Typeface.create("sans-serif", 0);
  public static final Typeface BOLD_TYPEFACE = Typeface.create("sans-serif-medium", 0);

  public final boolean dark;
  public final int primaryColor;
  public final int accentColor;
  public final int surfaceColor;
  public final int iconColor;
  public final int outlineColor;
  public final int pressedColor;
  public final int shadowColor;
  public final int dividerColor;
  public final int errorColor;
  public final int hintColor;
  public final int rippleColor;
  public final int warningColor;
  public final int ripplePressedColor;
  public final float density;

  public Theme(MainActivity activity, boolean dark) {
    this.dark = dark;
    // Density is read only here, so dp keeps using this value after later configuration changes.
    this.density = activity.getResources().getDisplayMetrics().density;
    this.primaryColor = dark ? -16053744 : -526852;
    this.accentColor = dark ? -15396067 : -1;
    this.surfaceColor = dark ? -14804439 : -1;
    this.iconColor = dark ? -4160260 : -9623335;
    this.outlineColor = dark ? -527105 : -15330529;
    this.pressedColor = dark ? -13883848 : -1777934;
    this.shadowColor = dark ? 696999158 : 529226998;
    this.dividerColor = dark ? -14278347 : -922118;
    this.errorColor = dark ? -5660232 : -9739136;
    this.hintColor = dark ? -278748 : -4959479;
    this.warningColor = dark ? -298619 : -2024120;
    this.ripplePressedColor = dark ? -11870592 : -15368131;
    this.rippleColor = dark ? 822083583 : 579558646;
  }

  public static int withAlpha(int color, int alpha) {
    // Keeps the low 24 RGB bits and replaces the top byte, so 0xFF112233 with alpha 0x80 gives
    // 0x80112233. Alpha belongs in 0..255 because higher bits shift out of the int.
    return ((0x00FFFFFF) & color) | (alpha << 24);
  }

  public static GradientDrawable createOval(int color) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setShape(1);
    drawable.setColor(color);
    return drawable;
  }

  // Scales the view down slightly while it is pressed
  public static void setPressAnimator(View view) {
    StateListAnimator stateList = new StateListAnimator();
    // The pressed state goes before the empty catch-all set because StateListAnimator uses the
    // first matching entry.
    stateList.addState(new int[]{android.R.attr.state_pressed}, createPressAnimator(0.97f));
    stateList.addState(new int[0], createPressAnimator(1.0f));
    view.setStateListAnimator(stateList);
  }

  public static AnimatorSet createPressAnimator(float scale) {
    AnimatorSet set = new AnimatorSet();
    // Targets stay null and are bound to the view by its StateListAnimator, and a single end value
    // animates from the current scale, so an interrupted press eases back.
    set.playTogether(ObjectAnimator.ofFloat(null, View.SCALE_X, new float[]{scale}),
        ObjectAnimator.ofFloat(null, View.SCALE_Y, new float[]{scale}));
    set.setDuration(150L);
    set.setInterpolator(new DecelerateInterpolator());
    return set;
  }

  public final int dp(float value) {
    // For example, 10 dp at density 2.75 is 27.5, which rounds to 28 px.
    return Math.round(value * this.density);
  }

  //ripple in the theme's ripple color over the given background, masked by a rounded rectangle
  public final RippleDrawable createRipple(GradientDrawable content, float radius) {
    // The mask is a solid rounded rectangle (color -1, no stroke) with the same radius, so the
    // ripple stays inside the corners.
    return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, createRoundedDrawable(radius, -1, 0));
  }

  //rounded rectangle (strokeColor 0 = no stroke)
  public final GradientDrawable createRoundedDrawable(float radius, int color, int strokeColor) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(this.dp(radius));
    if (strokeColor != 0) {
      drawable.setStroke(this.dp(1.0f), strokeColor);
    }
    return drawable;
  }
}
