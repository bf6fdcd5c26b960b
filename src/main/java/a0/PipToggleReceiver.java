/*
 * Broadcast receiver that, on the picture-in-picture toggle action, flips the given player
 * controller between playing and paused and then refreshes its play/pause icon.
 */
package a0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.PlayerController;

/** Picture-in-picture Play/Pause action: the broadcast net.calnorix.geny.PIP_TOGGLE. */
public final class PipToggleReceiver extends BroadcastReceiver {
    public final PlayerController controller;

    public PipToggleReceiver(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action, or no intent at all, are ignored. The icon is updated
        // after the toggle so that it reflects the new state.
        if (intent != null && "net.calnorix.geny.PIP_TOGGLE".equals(intent.getAction())) {
            controller.togglePlayPause();
            controller.updatePlayPauseIcon();
        }
    }
}
