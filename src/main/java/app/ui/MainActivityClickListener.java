/*
 * Binds a page index to a view click. On each click the activity first gives haptic feedback on
 * the clicked view and then shows the page at the stored index; every mode value takes the same
 * path.
 */
package app.ui;

import android.view.View;

import net.calnorix.geny.MainActivity;

/** Clic : retour haptique puis sélection de l'élément `index` dans l'activité. */
public final class MainActivityClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final int index;

    public MainActivityClickListener(MainActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: { activity.hapticFeedback(v); activity.showPage(index); break; }
            default: { activity.hapticFeedback(v); activity.showPage(index); break; }
        }
    }
}
