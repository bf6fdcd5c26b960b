/*
 * Routes a system back gesture by kind: the main activity handles back itself or moves its task to
 * the background, and the player handles back itself and is released when that reports false.
 */
package app.ui;

import android.window.OnBackInvokedCallback;

import net.calnorix.geny.MainActivity;

public final class BackNavigationCallback implements OnBackInvokedCallback {
    public final int kind;
    public final Object target;

    public BackNavigationCallback(int kind, Object target) {
        // The target must match the kind, since onBackInvoked casts it without checking and a
        // mismatch throws ClassCastException.
        this.kind = kind; // 0 = back in the main activity, 1 = move the task to the
        // background, 2 = back in the player.
        this.target = target;
    }

    @Override
    public final void onBackInvoked() {
        switch (kind) {
            case 0: {
                MainActivity self = (MainActivity) target;
                self.handleBack();
                return;
            }
            case 1: {
                MainActivity self = (MainActivity) target;
                self.moveTaskToBack(true);
                return;
            }
            default: {
                PlayerController self = (PlayerController) target;
                // release() runs only when handleBack() returns false.
                if (!self.handleBack()) self.release();
                return;
            }
        }
    }

}
