/*
 * Updates PlayerController's forced quality and stall time from b_2 events, using the media id
 * that PlayerController.mediaIdAt resolves for the event.
 */
package app.ui;

import android.os.SystemClock;

import i0.z_2;
import y.w_2;
import z.a_2;
import z.b_2;

public final class PlayerEventListener implements b_2 {
    public final PlayerController player;
    public final w_2 stateListener;

    public PlayerEventListener(PlayerController player, w_2 stateListener) {
        this.player = player;
        this.stateListener = stateListener;
    }

    @Override
    public final void d(a_2 eventTime, z_2 mediaLoadData, boolean stopped) {
        // Events from a player other than the one captured at creation, or flagged as stopped, are
        // ignored.
        if (player.player != stateListener || stopped) return;
        String quality = PlayerController.mediaIdAt(eventTime.b, eventTime.c);
        if (quality == null) return;
        player.forcedQuality = quality;
        player.lastStallTime = SystemClock.elapsedRealtime();
    }
}
