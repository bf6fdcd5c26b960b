/*
 * Click listener for a PlayerController episode entry. Mode 0 opens the episode picker at the
 * stored index. Any other mode dismisses the sheet and moves playback to the episode at that
 * index.
 */
package app.ui;

import android.view.View;

import java.util.ArrayList;

/** Click handler for episode entries; the mode selects the action. */
public final class ItemClickListener2 implements View.OnClickListener {
    public final int mode;
    public final PlayerController owner;
    public final int index;

    public ItemClickListener2(PlayerController owner, int number, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.index = number;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                owner.showEpisodePicker(index);
                return;
            default:
                PlayerController player = owner;
                player.sheet.dismiss();
                ArrayList episodes = player.episodes;
                int currentIndex = player.indexOfEpisode(player.episode);
                // The sheet is already dismissed by this point, so a tap during a slide or after
                // release just closes it.
                if (player.slideInProgress || player.released) return;
                int targetIndex = index;
                if (targetIndex < 0 || targetIndex >= episodes.size()) return;
                // Tapping the current episode restarts it if it ended, or retries if playback
                // failed; otherwise it does nothing.
                if (targetIndex == currentIndex) {
                    if (player.ended) player.restartEpisode();
                    else if (player.failureReason != 0) player.retryPlayback(false);
                    return;
                }
                int delta = targetIndex - currentIndex;
                // A direct neighbour (for example from 4 to 5, delta +1) goes through
                // switchEpisode. Larger jumps, or no current episode (index -1), call playEpisode
                // with the entry and 0.
                if (Math.abs(delta) == 1 && currentIndex >= 0) {
                    player.switchEpisode(delta);
                } else {
                    player.playEpisode((ListItem) episodes.get(targetIndex), 0);
                }
        }
    }
}
