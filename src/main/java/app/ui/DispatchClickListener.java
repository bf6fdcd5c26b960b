/*
 * Dispatches three click actions by kind and casts its two stored objects to match. Kind 0 opens a
 * catalogue search for a section header's page key. Kind 1 starts a suggested item from the
 * player: it opens the item's detail in the catalogue behind the suggestions provider and plays
 * it, under a status message and a 30-second timeout. Any other kind opens an announcement link
 * with a VIEW intent.
 */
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
                if (!catalogue.released) {
                    catalogue.openSearch(state.key);
                }
                return;
            }
            case 1: {
                PlayerController player = (PlayerController) first;
                PendingItemRequest request = (PendingItemRequest) second;
                // Ignores the click unless all of these hold: the player is active and not
                // released, no activeRequest is set, a suggestions provider exists and no
                // suggestion is already pending. This keeps a double tap from starting two loads.
                if (!player.isPlayerActive() || player.released || player.activeRequest != null || player.suggestionsProvider == null || player.suggestionPending) {
                    return;
                }
                String rawSource = request.item.title;
                if (rawSource == null) {
                    rawSource = "";
                }
                String title = rawSource.trim();
                player.hideOverlays();
                player.showStatus(true, TunnelHelper.useEnglish ? "Preparing episode…" : "Préparation de l’épisode…", title, false);
                player.suggestionPending = true;
                // Removing any earlier post before re-posting keeps only one timeout armed, and
                // that timeout runs 30000 ms after this tap.
                player.handler.removeCallbacks(player.suggestionTimeout);
                player.handler.postDelayed(player.suggestionTimeout, 30000);
                try {
                    final PositionListener positionListener = player.suggestionsProvider;
                    HighlightSpec spec = request.item;
                    CatalogueView catalogue = (CatalogueView) positionListener.target;
                    if (!catalogue.released && !catalogue.paused && UrlGuard.isAllowedSitePath(spec.url)) {
                        catalogue.openDetail(spec);
                        // Returning here leaves suggestionPending set, so later code or the
                        // timeout must clear it.
                        if (catalogue.selectedItem != null && catalogue.play()) {
                            return;
                        }
                    }
                } catch (RuntimeException error) {
                    Log.w("GenyPlay", "Suggestion not started " + error.getClass().getSimpleName());
                }
                // If something cleared suggestionPending while the detail was opening or playing,
                // there is nothing left to undo.
                if (!player.suggestionPending) {
                    return;
                }
                // Reaching here means the attempt failed or threw. The pending suggestion is
                // cancelled, and if the player had reached its end, the status is hidden and the
                // end overlay is shown again.
                player.cancelSuggestion();
                if (player.isPlayerActive() && player.ended) {
                    player.hideStatus();
                    player.showEndOverlay(true);
                }
                return;
            }
            default: {
                Context context = (MainActivity) first;
                Announcement announcement = (Announcement) second;
                try {
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(announcement.url)));
                } catch (Exception ignored) {
                    // Opening the link is best-effort.
                }
                return;
            }
        }
    }
}
