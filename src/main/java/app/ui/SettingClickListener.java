/*
 * Click handler for one option in the player settings sheet. Mode 0 sets the playback speed and
 * any other mode sets the caption scale. Each choice is saved to prefs first, then applied to the
 * player or subtitle view when there is one.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

public final class SettingClickListener implements View.OnClickListener {
  public final PlayerController owner;
  public final float value;
  public final Runnable callback;
  public final int mode; // 0 = playback speed, otherwise caption size

  public SettingClickListener(PlayerController owner, float value, Runnable callback, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.value = value;
    this.callback = callback;
  }

  @Override
  public final void onClick(View view) {
    switch (mode) {
      case 0: {
        PlayerController owner = this.owner;
        owner.playbackSpeed = value;
        owner.prefs.edit().putFloat("speed", owner.playbackSpeed).apply();
        y.w_2 session = owner.player;
        // While a speed boost is active the playing rate is left alone and only the saved speed
        // changes.
        if (session != null && !owner.speedBoostActive) {
          float speed = owner.playbackSpeed;
          session.g0();
          r.o0_2 current = session.p0.o;
          session.V(new r.o0_2(speed, current.b));
        }
        TextView hintText = owner.secondaryLabel;
        if (hintText != null) {
          hintText.setText(owner.speedButtonLabel());
        }
        // With a callback the sheet stays open and the callback runs; without one the sheet is
        // dismissed.
        Runnable callback = this.callback;
        if (callback != null) {
          callback.run();
        } else {
          owner.sheet.dismiss();
        }
        break;
      }
      default: {
        PlayerController owner = this.owner;
        owner.captionScale = value;
        owner.prefs.edit().putFloat("captionSize", owner.captionScale).apply();
        app.widget.VideoPlayerView playerView = owner.playerView;
        if (playerView != null && playerView.getSubtitleView() != null) {
          // Text size is the scale times 0.046 as a fraction; scale 1.5 gives 0.069.
          owner.playerView.getSubtitleView().setFractionalTextSize(owner.captionScale * 0.046f);
        }
        // This branch never dismisses the sheet itself; the callback, possibly null, goes on to
        // showSubtitleSettings.
        owner.showSubtitleSettings(callback);
        break;
      }
    }
  }
}
