/*
 * Static helpers that build rounded backgrounds, ripples and a gradient, convert dp to pixels and
 * format playback times. The two sans-serif typefaces are created once when the class loads and
 * are shared.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

import java.util.Locale;

/** Shared drawable helpers. */
public abstract class DrawableUtils {
    public static final Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    public static String formatDuration(long milliseconds) {
        // Negative input counts as zero, and the value is truncated to whole seconds. For example,
        // 3725000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds and prints as 1:02:05.
        // 65000 ms prints as 1:05, with no hour part.
        final long total = Math.max(0L, milliseconds) / 1000L;
        final long hours = total / 3600L;
        final long minutes = (total % 3600L) / 60L;
        final long seconds = total % 60L;
        if (hours > 0L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
    }

    public static int dpToPx(final Context ctx, final float dp) {
        // Rounds to the nearest pixel; at density 2.75, 16 dp becomes 44 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    public static GradientDrawable solidDrawable(final float radius, final int color) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static GradientDrawable strokedDrawable(final float radius, final int color, final int stroke, final int strokeWidth) {
        final GradientDrawable drawable = solidDrawable(radius, color);
        drawable.setStroke(strokeWidth, stroke);
        return drawable;
    }

    /**
     * The rounded white mask keeps the translucent white ripple inside the same corner radius as
     * the content drawable.
     */
    public static RippleDrawable rippleDrawable(final GradientDrawable drawable, final float radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x40ffffff), drawable, solidDrawable(radius, 0xffffffff));
    }

    /**
     * Uses the same ripple color with an oval mask, so the ripple stays circular whatever shape
     * the content has.
     */
    public static RippleDrawable rippleCircle(final GradientDrawable drawable) {
        final GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(0xffffffff);
        return new RippleDrawable(ColorStateList.valueOf(0x40ffffff), drawable, mask);
    }

    public static GradientDrawable roundedGradient(final float radius) {
        final GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xff8b5cf6, 0xffc084fc});
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
