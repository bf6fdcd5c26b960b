/*
 * Dismisses the SlidingPanel it was built with whenever its view is clicked; both switch branches
 * do the same, so kind does not change the outcome.
 */
package app.ui;

import android.view.View;

public final class ActionClickListener4 implements View.OnClickListener {

    public final int kind;
    public final SlidingPanel action;

    public ActionClickListener4(SlidingPanel panel, int type) {
        kind = type;
        action = panel;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                action.dismiss();
                return;
            default:
                action.dismiss();
                return;
        }
    }
}
