package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import app.compat.PositionListener;

import net.calnorix.geny.MainActivity;

public final class DispatchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public DispatchClickListener(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                SectionHeaderHolder holder = (SectionHeaderHolder) first;
                PageState state = (PageState) second;
                CatalogueView catalogue = holder.host;
                // Taps after the catalogue is released are ignored.
                if (!catalogue.released) {
                    catalogue.showDetailOverlay(state.key);
                }
                return;
            }
            case 1: {
                EpisodePlayer player = (EpisodePlayer) first;
                PendingItemRequest request = (PendingItemRequest) second;
                // Ignored while an episode is loading or a suggestion is already being started.
                if (!player.isPlayerActive() || player.released || player.episodeLoading || player.suggestionsProvider == null || player.suggestionsActive) {
                    return;
                }
                String rawSource = request.item.title;
                // A missing title shows as an empty string.
                if (rawSource == null) {
                    rawSource = "";
                }
                String title = rawSource.trim();
                player.hideOverlays();
                player.showStatus(true, TunnelHelper.useEnglish ? "Preparing episode…" : "Préparation de l’épisode…", title, false);
                player.suggestionsActive = true;
                // Removed first so only one 30 s hideHintRunnable is ever pending.
                player.handler.removeCallbacks(player.hideHintRunnable);
                player.handler.postDelayed(player.hideHintRunnable, 30000);
                try {
                    final PositionListener positionListener = player.suggestionsProvider;
                    HighlightSpec spec = CatalogStore.toHighlightSpec(request.item);
                    CatalogueView catalogue = (CatalogueView) positionListener.target;
                    if (!catalogue.released && !catalogue.paused && UrlGuard.isAllowedSitePath(spec.seriesId)) {
                        catalogue.openTitle(spec);
                        // Returns only when playback has started; every other path falls through
                        // to cancel the suggestion.
                        if (catalogue.currentTitle != null && catalogue.playCurrent()) {
                            return;
                        }
                    }
                } catch (RuntimeException error) {
                    Log.w("GenyPlay", "Suggestion not started " + error.getClass().getSimpleName());
                }
                // If suggestionsActive was cleared during the attempt, nothing is cancelled here.
                if (!player.suggestionsActive) {
                    return;
                }
                player.cancelSuggestions();
                // An error layer is replaced by the end screen.
                if (player.isPlayerActive() && player.errorState) {
                    player.hideErrorLayer();
                    player.showEndScreen(true);
                }
                return;
            }
            default: {
                Context context = (MainActivity) first;
                Announcement announcement = (Announcement) second;
                try {
                    // ActivityNotFoundException and any other failure end here without feedback to
                    // the user.
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(announcement.url)));
                } catch (Exception ignored) {
                    // Opening the link is best-effort.
                }
                return;
            }
        }
    }
}
