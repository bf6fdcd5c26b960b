/*
 * Runnable dispatcher. run switches on kind and casts target to the type that kind expects, so the
 * kind and target must match when the task is built. Unknown kinds return without doing anything.
 */
package app.compat;

import android.view.View;

import app.ui.EntertainmentProgressStore;

/**
 * Small deferred jobs picked by kind; target is cast per kind.
 */
public final class SaveTask implements Runnable {
    public final int kind;
    public final Object target;

    public SaveTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 17: {
                // The dubbed rail was scrolled near its end: load its next page.
                app.ui.CatalogAdapter2 adapter = (app.ui.CatalogAdapter2) target;
                // source is cast to PageState, so the adapter must hold a PageState as its source
                // whenever kind 17 is used.
                adapter.fragment.loadDubbedRail((app.ui.PageState) adapter.source);
                return;
            }
            case 18:
            case 19:
                // End of the toast's (18) or the lock pill's (19) fade-out: hide the view.
                ((View) target).setVisibility(View.GONE);
                return;
            case 20:
                // Writes the progress store's records to its encrypted preference.
                ((EntertainmentProgressStore) target).persist();
                return;
            default:
                return;
        }
    }
}
