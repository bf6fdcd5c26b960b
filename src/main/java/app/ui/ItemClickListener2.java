package app.ui;

import android.view.View;

import java.util.ArrayList;

/** Click handler for episode entries; the mode selects the action. */
public final class ItemClickListener2 implements View.OnClickListener {
    public final int mode;
    public final EpisodePlayer owner;
    public final int index;

    /**
     * number is the target episode index. Mode 0 opens the picker; any other mode switches to that
     * episode.
     */
    public ItemClickListener2(EpisodePlayer owner, int number, int mode) {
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
                EpisodePlayer player = owner;
                player.controlsView.onInteraction();
                ArrayList episodes = player.episodes;
                // Can be -1 when the current episode is not in the list. In that case skipEpisode
                // is never used.
                int currentIndex = player.indexOfEpisode(player.currentEpisode);
                if (player.switching || player.released) return;
                int targetIndex = index;
                if (targetIndex < 0 || targetIndex >= episodes.size()) return;
                // Tapping the current episode retries in the error state, resets when playbackMode
                // is non-zero, and otherwise does nothing.
                if (targetIndex == currentIndex) {
                    if (player.errorState) player.retryPlayback();
                    else if (player.playbackMode != 0) player.retryWithReset(false);
                    return;
                }
                int delta = targetIndex - currentIndex;
                // Direct neighbours use skipEpisode; any other index is started through
                // playEpisode.
                if (Math.abs(delta) == 1 && currentIndex >= 0) {
                    player.skipEpisode(delta);
                } else {
                    player.playEpisode((ListItem) episodes.get(targetIndex), 0);
                }
        }
    }
}
