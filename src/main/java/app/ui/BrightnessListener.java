/*
 * Applies a value picked from a player option list to the PlayerController, depending on kind:
 * brightness of the player dialog's window, a sleep-timer end time, or the saved resize mode.
 */
package app.ui;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.WindowManager;

public final class BrightnessListener implements OnSelectListener {

  public final int kind; // 4 = brightness, 5 = sleep timer, otherwise resize mode
  public final PlayerController owner;

  public BrightnessListener(PlayerController owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public void onSelect(int value) {
    PlayerController owner = this.owner;

    switch (kind) {
      case 4:
        Dialog dialog = owner.dialog;
        if (dialog != null && dialog.getWindow() != null) {
          WindowManager.LayoutParams params = owner.dialog.getWindow().getAttributes();
          // value is a percentage, so 50 becomes 0.5, and 0 is raised to 0.02 so the dialog never
          // goes fully dark.
          params.screenBrightness = Math.max(0.02f, value / 100.0f);
          owner.dialog.getWindow().setAttributes(params);
        }
        break;
      case 5:
        long timerValue;
        // value indexes the minute table, so only 0 to 4 are valid, and 0 clears the timer.
        // Example: value 2 gives now plus 30 × 60000 = 1,800,000 ms on the elapsedRealtime clock,
        // which keeps counting in deep sleep.
        if (value == 0) {
          timerValue = 0L;
        } else {
          // minutes per option, converted to an end time in milliseconds
          timerValue = SystemClock.elapsedRealtime() + new long[]{0L, 15L, 30L, 60L, 90L}[value] * 60000L;
        }
        owner.sleepTimerEndsAt = timerValue;
        break;
      default:
        owner.fitMode = value;
        // Saved under "fit" so the choice persists, then applied through updateResizeMode.
        owner.prefs.edit().putInt("fit", value).apply();
        owner.updateResizeMode();
    }
    
  }
}
