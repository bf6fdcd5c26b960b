package app.compat;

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
            case 20:
                // Writes the progress store's records to its encrypted preference.
                ((EntertainmentProgressStore) target).persist();
                return;
            default:
                return;
        }
    }
}
