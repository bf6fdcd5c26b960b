/*
 * Presents a view to accessibility services as a checkable radio button. Its checked state mirrors
 * the checked flag of one ProgressRing in a shared array.
 */
package app.ui;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RadioButton;

public final class RadioButtonAccessibilityDelegate extends View.AccessibilityDelegate {
    public final ProgressRing[] items;
    public final int index;

    public RadioButtonAccessibilityDelegate(ProgressRing[] items, int index) {
        super();
        this.items = items;
        this.index = index;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(view, info);
        info.setClassName(RadioButton.class.getName());
        info.setCheckable(true);
        // The flag is read each time node info is built, so the announced state follows changes to
        // the array entry.
        info.setChecked(items[index].checked);
    }
}
