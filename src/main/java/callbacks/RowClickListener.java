/*
 * One listener class serves two view types, and target is cast according to kind, so whoever
 * builds it must pair them. Kind 1 takes the episode path, and every other kind takes the title
 * card path.
 */
package callbacks;

import android.view.View;

import app.ui.CatalogueView;
import app.ui.EpisodeItemView;
import app.ui.MediaCardHolder;

/**
 * Clicks on catalogue rows, by kind: 1 an episode cell (select that episode and play it), 5 a
 * title card (its bound action, else open the title's detail). Nothing happens once the catalogue is released.
 */
public final class RowClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public RowClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        if (kind == 1) {
            EpisodeItemView cell = (EpisodeItemView) target;
            CatalogueView host = cell.host;
            // The index check covers a cell whose episode list has since shrunk: with 3 episodes,
            // a cell at index 3 does nothing.
            if (!host.released && host.selectedItem != null && cell.index < host.episodes.size()) {
                // The selected index is stored before the cells redraw and play starts, so the
                // highlighted cell and the episode played agree.
                host.selectedEpisodeIndex = cell.index;
                host.updateEpisodeCells();
                host.play();
            }
            return;
        }
        // For any kind other than 1, target must be a MediaCardHolder, or the cast throws.
        MediaCardHolder card = (MediaCardHolder) target;
        if (card.screen.released || card.boundItem == null) {
            return;
        }
        // A continue-watching card carries its own action (open and resume playback).
        if (card.boundSelection != null) {
            card.boundSelection.run();
        } else {
            card.screen.openDetail(card.boundItem);
        }
    }
}
