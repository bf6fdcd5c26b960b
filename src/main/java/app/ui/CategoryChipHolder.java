/*
 * Holds a horizontal scroll strip of category filter chips built from CatalogStore.CATEGORIES. The
 * constructor creates the scroll view and the chip row using the owning CatalogueView's padding
 * and dp helpers. bindChips then fills the row once, labelling chips in the current language.
 */
package app.ui;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import d2.i1_2;
import d2.t0_2;

public final class CategoryChipHolder extends i1_2 {
    public final CatalogueView owner;
    public final LinearLayout chipRow;

    public CategoryChipHolder(CatalogueView owner) {
        // The scroll view is created first so it can go to the superclass constructor before any
        // field is set.
        this(owner, new HorizontalScrollView(owner.activity));
    }

    private CategoryChipHolder(CatalogueView owner, HorizontalScrollView scrollView) {
        super(scrollView);
        this.owner = owner;
        scrollView.setLayoutParams(new t0_2(-1, -2));
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setClipToPadding(false);
        scrollView.setPadding(owner.horizontalPadding(), owner.dp(14f), owner.horizontalPadding(), owner.dp(2f));
        chipRow = owner.horizontalLayout();
        scrollView.addView(chipRow, new FrameLayout.LayoutParams(-2, -2));
    }

    public final void bindChips() {
        CatalogueView owner = this.owner;
        ViewGroup chipRow = this.chipRow;
        // Chips are built only once; a row that already has children is left as is, so repeated
        // binds don't add duplicates.
        if (chipRow.getChildCount() > 0) {
            return;
        }
        for (Category filter : (List<Category>) CatalogStore.CATEGORIES) {
            // Each chip is given a BackgroundTask carrying this holder and its category.
            TextView chip = owner.createFilterChip(TunnelHelper.useEnglish ? filter.labelEn : filter.labelFr, false,
                    new BackgroundTask(this, filter, 0));
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-2, owner.dp(48f));
            // Every chip but the first gets an 8dp left margin, spacing chips without leading
            // space.
            if (chipRow.getChildCount() > 0) {
                param.leftMargin = owner.dp(8f);
            }
            chipRow.addView(chip, param);
        }
    }
}
