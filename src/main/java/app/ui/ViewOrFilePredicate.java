/*
 * Picks a test by kind: kind 0 treats the object as a file path and reports whether the file
 * exists, while any other kind reports whether a TextView is detached from its window.
 */
package app.ui;

import android.widget.TextView;

import java.io.File;
import java.util.function.Predicate;

public final class ViewOrFilePredicate implements Predicate {
    public final int kind;

    public ViewOrFilePredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0: {
                try {
                    return new File((String) obj).exists();
                } catch (Exception e) {
                    return false;
                }
            }
            default:
                return !((TextView) obj).isAttachedToWindow();
        }
    }
}
