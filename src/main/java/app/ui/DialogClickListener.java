/*
 * Click handler for a MainActivity dialog: a listener built with positive true opens page 4
 * through showPage, otherwise it calls showActivation; neither the dialog nor the button index is
 * consulted.
 */
package app.ui;

import android.content.DialogInterface;

import net.calnorix.geny.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;
  public final boolean positive;

  public DialogClickListener(MainActivity activity, boolean positive) {
    this.activity = activity;
    this.positive = positive;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    boolean active = MainActivity.instanceActive;
    if (this.positive) {
      this.activity.showPage(4);
    } else {
      this.activity.showActivation();
    }
  }
}
