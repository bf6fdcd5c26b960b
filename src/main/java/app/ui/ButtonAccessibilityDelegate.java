/*
 * Makes accessibility services announce a view as a button by reporting Button as the class name
 * in its node info.
 */
package app.ui;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

public final class ButtonAccessibilityDelegate extends View.AccessibilityDelegate {
    public final int variant;

    public ButtonAccessibilityDelegate(int variant) {
        super();
        this.variant = variant;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
        // Both variants keep the default node info from the superclass and replace only the class
        // name, so the variant value does not change the result.
        switch (variant) {
            case 0:
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setClassName(Button.class.getName());
                return;
            default:
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setClassName(Button.class.getName());
        }
    }
}
