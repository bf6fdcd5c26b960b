package app.ui;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.recycler.BaseViewHolder;
import app.recycler.ChipLayoutParams;

public final class CategoryChipHolder extends BaseViewHolder {
    public final CatalogueView owner;
    public final LinearLayout chipRow;

    public CategoryChipHolder(CatalogueView owner) {
        this(owner, new HorizontalScrollView(owner.activity));
    }

    private CategoryChipHolder(CatalogueView owner, HorizontalScrollView scrollView) {
        super(scrollView);
        this.owner = owner;
        scrollView.setLayoutParams(new ChipLayoutParams(-1, -2));
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setClipToPadding(false);
        scrollView.setPadding(owner.horizontalPadding(), owner.dp(14f), owner.horizontalPadding(), owner.dp(2f));
        chipRow = owner.newRow();
        scrollView.addView(chipRow, new FrameLayout.LayoutParams(-2, -2));
    }

    public final void bindChips() {
        CatalogueView owner = this.owner;
        ViewGroup chipRow = this.chipRow;
        if (chipRow.getChildCount() > 0) {
            return;
        }
        for (Category filter : (List<Category>) CatalogStore.categories) {
            TextView chip = owner.createPageChip(TunnelHelper.useEnglish ? filter.englishLabel : filter.label, false,
                    new BackgroundTask(this, filter, 0));
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-2, owner.dp(48f));
            if (chipRow.getChildCount() > 0) {
                param.leftMargin = owner.dp(8f);
            }
            chipRow.addView(chip, param);
        }
    }
}
