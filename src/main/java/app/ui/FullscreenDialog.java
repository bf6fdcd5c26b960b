/*
 * Player dialog using the platform fullscreen theme without an action bar. A back press reaches
 * the default dialog handling only when owner.handleBack returns false, and immersive mode is
 * reapplied only while owner.dialog is still this instance.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;

// Fullscreen dialog that hides the system UI again whenever it regains focus.
public final class FullscreenDialog extends Dialog {
  public final PlayerController owner;

  public FullscreenDialog(PlayerController owner, Context context) {
    super(context, android.R.style.Theme_Material_NoActionBar_Fullscreen);
    this.owner = owner;
  }

  @Override
  public final void onBackPressed() {
    if (!this.owner.handleBack()) {
      super.onBackPressed();
    }
  }

  @Override
  public final void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus && this.owner.dialog == this) {
      this.owner.applyImmersive();
    }
  }
}
