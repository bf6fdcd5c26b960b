/*
 * Builds and animates a bottom sheet inside a given FrameLayout: a dimming scrim plus a vertical
 * panel with a drag handle, a header row and a scrolling body. The views are created on the first
 * showPanel() call and reused after that; later calls only swap the body, title and back action,
 * fading the new body in when the sheet is already up. dismiss() animates out, while reset()
 * removes the views at once. Both run onDismiss only when the sheet was visible, and back() routes
 * system Back to the header arrow when it is active.
 */
package app.ui;

import static app.ui.TunnelHelper.useEnglish;
import static app.ui.DrawableUtils.dpToPx;
import static app.ui.DrawableUtils.mediumTypeface;
import static app.ui.DrawableUtils.rippleCircle;
import static app.ui.DrawableUtils.solidDrawable;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bottom sheet with a rounded top, a header (back, title, close) and a
 * scrolling body; sections navigate by swapping the sheet content.
 */
public final class SlidingPanel {
    public final FrameLayout container;
    public final Context context;
    public final ControllerTask onDismiss; // Runs when the sheet goes away.
    public View scrim;
    public LinearLayout panelLayout;
    public TextView titleView;
    public ImageView backButton;
    public FillScrollView contentScroll;
    /**
     * True from the moment showPanel() starts the slide-in until dismiss() or reset(); it decides
     * whether showPanel() animates the whole sheet or just fades in the new body.
     */
    public boolean visible;
    /**
     * Read only when the panel is first built, so changing it afterwards does not change the
     * padding.
     */
    public int bottomInset; // Extra bottom padding under the sheet content.

    public SlidingPanel(FrameLayout container, ControllerTask onDismiss) {
        this.container = container;
        this.context = container.getContext();
        this.onDismiss = onDismiss;
    }

    /* Tear the sheet down at once, without animation. */
    public void reset() {
        // Captured before clearing so onDismiss fires only if the sheet was showing.
        boolean wasVisible = visible;
        visible = false;
        // Scrim, panel and scroll view are created together in showPanel(), so a non-null scrim
        // means all three exist.
        if (scrim != null) {
            scrim.animate().cancel();
            panelLayout.animate().cancel();
        }
        if (!visible && scrim != null) {
            // Running animations were cancelled above, so the views leave at once with no
            // slide-out; the view objects are kept in their fields for reuse.
            container.removeView(scrim);
            container.removeView(panelLayout);
            contentScroll.removeAllViews();
        }
        if (wasVisible && onDismiss != null) onDismiss.run();
    }

    /* Show content, (re)wiring the header. onBack null = no back arrow. */
    public void showPanel(String title, LinearLayout content, Runnable onBack) {
        // Only the first call builds the view tree; later calls go straight to updating the title,
        // back arrow and body.
        if (panelLayout == null) {
            scrim = new View(context);
            scrim.setBackgroundColor(0x99000000);
            // Clickable so touches on the dimmed area are consumed rather than reaching views
            // below; a tap goes to ActionClickListener4 with action 0.
            scrim.setClickable(true);
            scrim.setContentDescription(useEnglish ? "Close panel" : "Fermer le panneau");
            scrim.setOnClickListener(new ActionClickListener4(this, 0));

            panelLayout = new LinearLayout(context);
            panelLayout.setOrientation(LinearLayout.VERTICAL);
            // Rounded top corners only.
            float radius = dpToPx(context, 22f);
            GradientDrawable sheetBackground = new GradientDrawable();
            sheetBackground.setColor(0xFF15131D);
            // Radii come in x/y pairs per corner, in the order top-left, top-right, bottom-right,
            // bottom-left, so the four 22 dp values round only the top corners.
            sheetBackground.setCornerRadii(new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f});
            panelLayout.setBackground(sheetBackground);
            // Clickable so taps on empty parts of the sheet do not fall through to the scrim
            // beneath it.
            panelLayout.setClickable(true);
            panelLayout.setElevation(dpToPx(context, 16f));

            // Drag handle + header.
            LinearLayout header = new LinearLayout(context);
            header.setOrientation(LinearLayout.VERTICAL);

            View handle = new View(context);
            handle.setBackground(solidDrawable(dpToPx(context, 3f), 0xFF2C2638));
            LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(
                    dpToPx(context, 40f), dpToPx(context, 5f));
            handleLp.gravity = Gravity.CENTER_HORIZONTAL;
            handleLp.topMargin = dpToPx(context, 10f);
            header.addView(handle, handleLp);

            LinearLayout headerRow = new LinearLayout(context);
            headerRow.setGravity(Gravity.CENTER_VERTICAL);
            headerRow.setPadding(dpToPx(context, 8f), dpToPx(context, 4f),
                    dpToPx(context, 8f), dpToPx(context, 4f));

            backButton = new ImageView(context);
            backButton.setImageDrawable(new IconDrawable(0, 0xFFF7F4FF));
            backButton.setPadding(dpToPx(context, 12f), dpToPx(context, 12f), dpToPx(context, 12f), dpToPx(context, 12f));
            backButton.setBackground(rippleCircle(null));
            backButton.setContentDescription(useEnglish ? "Back" : "Retour");
            headerRow.addView(backButton, new LinearLayout.LayoutParams(
                    dpToPx(context, 48f), dpToPx(context, 48f)));

            titleView = new TextView(context);
            titleView.setTextColor(0xFFF7F4FF);
            titleView.setTextSize(18f);
            titleView.setTypeface(mediumTypeface);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setPadding(dpToPx(context, 10f), 0, 0, 0);
            // Heading semantics need API level 28, hence the version check.
            if (Build.VERSION.SDK_INT >= 28) titleView.setAccessibilityHeading(true);
            // Zero width with weight 1 lets the title take whatever width the two 48 dp buttons
            // leave.
            headerRow.addView(titleView, new LinearLayout.LayoutParams(
                    0, dpToPx(context, 48f), 1f));
            titleView.setGravity(Gravity.CENTER_VERTICAL);

            ImageView close = new ImageView(context);
            close.setImageDrawable(new IconDrawable(1, 0xFFA9A1B8));
            close.setPadding(dpToPx(context, 13f), dpToPx(context, 13f), dpToPx(context, 13f), dpToPx(context, 13f));
            close.setBackground(rippleCircle(null));
            close.setContentDescription(useEnglish ? "Close" : "Fermer");
            close.setOnClickListener(new ActionClickListener4(this, 1));
            headerRow.addView(close, new LinearLayout.LayoutParams(
                    dpToPx(context, 48f), dpToPx(context, 48f)));
            header.addView(headerRow);
            // Touches on the handle and header row go to a swipe listener bound to this panel.
            header.setOnTouchListener(new SwipeDismissListener(this));
            panelLayout.addView(header);

            contentScroll = new FillScrollView(this, context);
            contentScroll.setVerticalScrollBarEnabled(false);
            contentScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            panelLayout.addView(contentScroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            panelLayout.setPadding(0, 0, 0, bottomInset + dpToPx(context, 12f));
        }

        titleView.setText(title);
        // A null onBack hides the arrow and also removes its listener, which back() checks before
        // delegating.
        backButton.setVisibility(onBack != null ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(onBack == null ? null
                : new RunnableClickListener(1, onBack));
        // The body holds one section at a time: the previous content is removed, the new one
        // added, and the scroll reset to the top.
        contentScroll.removeAllViews();
        contentScroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        contentScroll.scrollTo(0, 0);

        // Already showing: only the new body fades in over 160 ms, without re-adding views or
        // replaying the slide-up.
        if (visible) {
            content.setAlpha(0f);
            content.animate().alpha(1f).setDuration(160L).start();
            return;
        }

        visible = true;
        // Each view is added only when it has no parent, since adding a view that is still
        // attached elsewhere would throw.
        if (scrim.getParent() == null) {
            container.addView(scrim, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (panelLayout.getParent() == null) {
            int sheetW = dpToPx(context, 560f);
            // Wide containers get a centered sheet capped at 560 dp; for example, a 700 dp wide
            // container gets a 560 dp sheet, while a 400 dp one gets the full width.
            int width = container.getWidth() > sheetW
                    ? sheetW : ViewGroup.LayoutParams.MATCH_PARENT;
            container.addView(panelLayout, new FrameLayout.LayoutParams(
                    width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        // Cancelling any running exit animation first keeps it from competing with the entry
        // animation.
        scrim.animate().cancel();
        panelLayout.animate().cancel();
        scrim.setAlpha(0f);
        scrim.animate().alpha(1f).setDuration(200L).start();
        // Slide up from below the container.
        panelLayout.setTranslationY(Math.max(container.getHeight(), dpToPx(context, 400f)));
        panelLayout.animate().translationY(0f).setDuration(260L)
                .setInterpolator(new DecelerateInterpolator(2f)).start();
        panelLayout.post(new ViewCleanupTask(this, 1));
    }

    /* System Back: the header's back arrow when a section shows it, else close the sheet. */
    public void back() {
        // Back is routed to the arrow only when it is visible and has a listener; otherwise it
        // acts like the close button.
        if (backButton != null && backButton.getVisibility() == View.VISIBLE && backButton.hasOnClickListeners()) {
            backButton.performClick();
        } else {
            dismiss();
        }
    }

    public void dismiss() {
        // Repeated calls do nothing once the sheet is hidden or already leaving.
        if (!visible) return;
        visible = false;
        scrim.animate().cancel();
        panelLayout.animate().cancel();
        scrim.animate().alpha(0f).setDuration(180L).start();
        // Slides down by its own height or 200 dp, whichever is larger; for example, a 150 dp tall
        // sheet still moves 200 dp.
        panelLayout.animate().translationY(Math.max(panelLayout.getHeight(), dpToPx(context, 200f)))
                .setDuration(200L).setInterpolator(new AccelerateInterpolator())
                .withEndAction(new ViewCleanupTask(this, 0)).start();
        // onDismiss runs right away, not when the slide-out finishes.
        if (onDismiss != null) onDismiss.run();
    }
}
