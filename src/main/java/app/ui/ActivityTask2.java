/*
 * Callback that refreshes the MainActivity UI when run; the action id is stored, but both branches
 * of the switch call refreshUi, so every id behaves the same.
 */
package app.ui;

import net.calnorix.geny.MainActivity;

/** Runs a MainActivity UI refresh. */
public final class ActivityTask2 implements Callback {
    public final int action;
    public final MainActivity activity;

    public ActivityTask2(MainActivity owner, int actionId) {
        this.action = actionId;
        this.activity = owner;
    }

    @Override
    public void run() {
        switch (action) {
            case 1:
                activity.refreshUi();
                return;
            default:
                activity.refreshUi();
        }
    }
}
