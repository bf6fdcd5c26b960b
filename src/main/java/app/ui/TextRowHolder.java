package app.ui;

import android.view.ViewGroup;
import android.widget.TextView;

import widget.BaseViewHolder;
import widget.ChipLayoutParams;

/** Holds a single text row. */
public final class TextRowHolder extends BaseViewHolder {
    public final TextView label;

    public TextRowHolder(CatalogueView catalogue) {
        // The view is built first so the private constructor can pass it to super and keep it.
        this(catalogue, catalogue.createText("", 18, 0xFFF7F4FF, true));
    }

    private TextRowHolder(CatalogueView catalogue, TextView view) {
        super(view);
        label = view;
        label.setLayoutParams(new ChipLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 16 dp above, 12 dp below, and the catalogue's horizontal padding on both sides.
        label.setPadding(catalogue.horizontalPadding(), catalogue.dp(16), catalogue.horizontalPadding(), catalogue.dp(12));
    }
}
