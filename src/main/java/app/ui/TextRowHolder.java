/*
 * Builds a full-width text row: the public constructor creates an empty label through the
 * catalogue, and the private constructor makes that same view the holder's item view, sets its
 * layout and pads it.
 */
package app.ui;

import android.view.ViewGroup;
import android.widget.TextView;

import d2.i1_2;
import d2.t0_2;

/** Holds a single text row. */
public final class TextRowHolder extends i1_2 {
    public final TextView label;

    public TextRowHolder(CatalogueView catalogue) {
        this(catalogue, catalogue.label("", 18, 0xFFF7F4FF, true));
    }

    private TextRowHolder(CatalogueView catalogue, TextView view) {
        super(view);
        label = view;
        label.setLayoutParams(new t0_2(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        label.setPadding(catalogue.horizontalPadding(), catalogue.dp(16), catalogue.horizontalPadding(), catalogue.dp(12));
    }
}
