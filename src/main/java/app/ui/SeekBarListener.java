/*
 * Forwards seek bar progress to screen.onSelect only when the user moved the bar; progress set
 * from code is ignored, and the touch start and stop callbacks do nothing.
 */
package app.ui;

import android.widget.SeekBar;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final OnSelectListener screen;

    public SeekBarListener(OnSelectListener screen) {
        this.screen = screen;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        if (z) {
            screen.onSelect(i);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
