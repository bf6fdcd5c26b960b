/*
 * Wraps an action so that a click runs it only while the fragment's released flag is false; mode
 * selects a branch, but every branch applies the same check.
 */
package app.ui;

import android.view.View;

/**
 * Runs the action on click unless the fragment has been released.
 */
public final class GuardedClickListener implements View.OnClickListener {
    public final CatalogueView fragment;
    public final Runnable action;
    public final int mode;

    public GuardedClickListener(CatalogueView fragment, Runnable action, int mode) {
        this.fragment = fragment;
        this.action = action;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: if (!fragment.released) action.run(); break;
            case 1: if (!fragment.released) action.run(); break;
            default: if (!fragment.released) action.run(); break;
        }
    }
}
