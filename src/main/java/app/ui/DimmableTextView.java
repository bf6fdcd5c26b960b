/*
 * Alpha follows every setEnabled call, 1 when enabled and 0.45 when disabled, so callers only need
 * to toggle the enabled state.
 */
package app.ui;

import android.content.Context;
import android.widget.TextView;

/** TextView estompée quand elle est désactivée. */
public final class DimmableTextView extends TextView {
    public DimmableTextView(Context context) {
        super(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.45f);
    }
}
