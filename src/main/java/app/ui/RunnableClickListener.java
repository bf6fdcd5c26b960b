package app.ui;

import android.view.View;

/** Clics de bouton qui ignorent la vue et lancent un Runnable. */
public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable anObject;

    public RunnableClickListener(int kind, Runnable runnable) {
        this.kind = kind;
        this.anObject = runnable;
    }

    @Override
    public void onClick(View v) {
        // Both branches run the runnable the same way. kind does not change what a click does.
        switch (kind) {
            case 0: anObject.run(); break;
            default: anObject.run(); break;
        }
    }
}
