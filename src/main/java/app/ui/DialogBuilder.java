/*
 * Collects dialog options in public fields, then create builds one vertical body in a fixed order:
 * icon tile, title, message, scrollable content, choice rows, then the positive, neutral and
 * negative buttons stacked top to bottom. Each row and button gets a DialogClickListener3 bound to
 * this builder and the new dialog, which hands clicks on to the caller's listener. Set the fields
 * first and then call create or show; fields changed afterwards do not reach a dialog already
 * built.
 */
package app.ui;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.calnorix.geny.MainActivity;

/**
 * The app's dialog: an icon tile, a title, a message or custom content, an optional choice list
 * and up to three buttons, shown in a {@link StyledDialog}. Fields left null are left out.
 */
public final class DialogBuilder {
    public final MainActivity activity;
    public String iconName;
    public int iconColor;
    public String title;
    public String message;
    public View content;
    public CharSequence[] items;
    public int checkedItem = -1;
    public DialogInterface.OnClickListener itemListener;
    /** In single-choice mode a picked row stays open and shows the new selection. */
    public boolean singleChoice;
    public String positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public String neutralText;
    public DialogInterface.OnClickListener neutralListener;
    public String negativeText;
    public DialogInterface.OnClickListener negativeListener;
    /** Also decides whether a button click closes the dialog (see DialogClickListener3). */
    public boolean canceledOnTouchOutside = true;
    public int accentStart = -7643914;
    public int accentEnd = -4160260;

    public DialogBuilder(MainActivity activity) {
        this.activity = activity;
    }

    public StyledDialog create() {
        final MainActivity a = activity;
        final Theme theme = a.theme;
        final LinearLayout body = a.verticalLayout();
        body.setPadding(theme.dp(22f), theme.dp(22f), theme.dp(22f), theme.dp(16f));
        body.setBackground(theme.createRoundedDrawable(24f, theme.surfaceColor, theme.dividerColor));
        // The dialog is made before the rows and buttons because their click listeners need it.
        final StyledDialog dialog = new StyledDialog(a, theme, body);
        if (iconName != null) body.addView(StyledDialog.createOptionRow(a, theme, iconName, iconColor, 44));
        if (title != null) addPadded(body, a.createText(19, a.colorText, title, true), 14);
        if (message != null) addPadded(body, a.createText(14, a.colorTextSecondary, message, false), 8);
        // content goes into a new ScrollView on every call, so it must not already have a parent;
        // calling create twice with the same content makes addView throw.
        if (content != null) {
            final ScrollView scroller = new ScrollView(a);
            scroller.addView(content);
            // Height 0 with weight 1 gives the scroller only the space the other children leave,
            // so long content scrolls inside the dialog. The top margin set next works because
            // getLayoutParams returns this same params object.
            body.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1f));
            ((LinearLayout.LayoutParams) scroller.getLayoutParams()).topMargin = theme.dp(12f);
        }
        if (items != null) {
            // There is one ring per row, and the array is shared by every row's listener so a
            // click can update all of them; with checkedItem -1 every ring starts unchecked.
            final ProgressRing[] rings = new ProgressRing[items.length];
            for (int i = 0; i < items.length; i++) {
                final LinearLayout row = a.horizontalLayout();
                row.setPadding(0, theme.dp(10f), 0, theme.dp(10f));
                rings[i] = new ProgressRing(a, theme, i == checkedItem);
                row.addView(rings[i], new LinearLayout.LayoutParams(theme.dp(22f), theme.dp(22f)));
                // The text is set afterwards with setText so the CharSequence item is passed on as
                // it is.
                final TextView label = a.createText(15, a.colorText, "", false);
                label.setText(items[i]);
                label.setPadding(theme.dp(12f), 0, 0, 0);
                row.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
                row.setBackground(theme.createRipple(null, 12f));
                row.setOnClickListener(new DialogClickListener3(this, rings, i, dialog, 1));
                body.addView(row);
            }
        }
        if (positiveText != null) {
            // Only the positive button is given accentStart and accentEnd; the other two pass 0
            // for both.
            dialog.positiveButton = StyledDialog.createButton(a, theme, positiveText, 0, accentStart, accentEnd);
            addButton(body, dialog, dialog.positiveButton, positiveListener, DialogInterface.BUTTON_POSITIVE);
        }
        if (neutralText != null) {
            dialog.neutralButton = StyledDialog.createButton(a, theme, neutralText, 1, 0, 0);
            addButton(body, dialog, dialog.neutralButton, neutralListener, DialogInterface.BUTTON_NEUTRAL);
        }
        if (negativeText != null) {
            dialog.negativeButton = StyledDialog.createButton(a, theme, negativeText, 2, 0, 0);
            addButton(body, dialog, dialog.negativeButton, negativeListener, DialogInterface.BUTTON_NEGATIVE);
        }
        dialog.setContentView(body);
        // A fully transparent window background leaves only the rounded body drawable visible.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    /**
     * Returns the shown dialog so the caller can dismiss it or reach its buttons.
     */
    public StyledDialog show() {
        final StyledDialog dialog = create();
        dialog.show();
        return dialog;
    }

    /**
     * top is in dp and is converted by the activity; it is applied as padding, so it adds to the
     * view's own height.
     */
    public final void addPadded(LinearLayout body, TextView view, int top) {
        view.setPadding(0, activity.dp(top), 0, 0);
        body.addView(view);
    }

    public final void addButton(LinearLayout body, StyledDialog dialog, View button,
                                DialogInterface.OnClickListener listener, int which) {
        // which is one of the platform's BUTTON_ constants, so the caller's listener receives the
        // same value a platform dialog would pass.
        button.setOnClickListener(new DialogClickListener3(this, listener, dialog, which));
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = activity.dp(10f);
        body.addView(button, params);
    }
}
