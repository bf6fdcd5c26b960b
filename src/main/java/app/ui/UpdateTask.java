/*
 * Two self-rescheduling loops on the player controller's handler, chosen by mode. Mode 0 refreshes
 * the progress UI every 100, 250 or 1000 ms. Any other mode is a one-second watchdog that saves
 * progress, hands a series id to ViewCounter's executor and primes the next episode. The watchdog
 * also detects stalled resolution and loading, fires the sleep timer and updates keep-screen-on.
 * Either loop ends once the controller is inactive or released, by returning without re-posting.
 */
package app.ui;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public final class UpdateTask implements Runnable {
    public final int mode;
    public final PlayerController owner;

    public UpdateTask(PlayerController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                PlayerController player = owner;
                if (!player.isPlayerActive() || player.released) {
                    return;
                }
                player.updateProgressUi();
                r.g_2 exoPlayer = player.player;
                // Uses 100 ms while the next card is shown, 250 ms when the player's g check
                // passes or the controls are visible, and 1000 ms otherwise.
                final long delay = player.nextCardShown ? 100L : (exoPlayer != null && exoPlayer.g() || player.controlsVisible) ? 250L : 1000L;
                player.handler.postDelayed(this, delay);
                return;
            }
            default:
                final PlayerController player = owner;
                final y.w_2 session = player.player;
                if (!player.isPlayerActive() || player.released || session == null) {
                    return;
                }
                final long now = SystemClock.elapsedRealtime();
                final int state = session.E();
                final boolean playing = player.isCurrentEpisodePlaying();
                if (playing && session.g()) {
                    player.saveProgress(false);
                    // Once stallStartedAt is set and 15000 ms have passed, both retry counters
                    // return to 0. From 10000 ms on, the series id work below runs.
                    if (player.stallStartedAt > 0 && now - player.stallStartedAt >= 15000) {
                        player.networkRetries = 0;
                        player.sourceRetries = 0;
                    }
                    if (player.stallStartedAt > 0 && now - player.stallStartedAt >= 10000 && player.series != null) {
                        final Context activity = player.activity;
                        // Only a last path segment that matches slugPattern is used. knownSlugs is
                        // shared, so it is updated under ViewCounter.lock. The task receives the
                        // application context rather than the activity.
                        final String segment = CatalogueView.lastPathSegment(player.series);
                        // Each matching id is submitted at most once, on the background executor.
                        if (segment != null && ViewCounter.slugPattern.matcher(segment).matches()) {
                            final boolean added;
                            synchronized (ViewCounter.lock) {
                                added = ViewCounter.knownSlugs.add(segment);
                            }
                            if (added) {
                                ViewCounter.executor.execute(new BackgroundTask(activity.getApplicationContext(), segment, 8));
                            }
                        }
                    }
                }
                // Runs once per ready period, because resumePending is set before the work and
                // later ticks skip this block until other code clears it. It requires active
                // playback, a rendered first frame, a state value of 3 and at least 2000 ms since
                // readyAt.
                if (playing && player.firstFrameRendered && !player.resumePending && state == 3 && now - player.readyAt >= 2000) {
                    final ArrayList episodes = player.episodes;
                    player.resumePending = true;
                    // An episode that is not found gives -1 + 1 = 0, so both blocks below are
                    // skipped. With 10 episodes, index 9 gives 10, which is past the end of the
                    // list; index 3 gives 4, the next entry.
                    final int nextIndex = player.indexOfEpisode(player.episode) + 1;
                    // End card: prime the series-completion lookup and the next episode source.
                    if (nextIndex > 0 && nextIndex >= episodes.size() && player.suggestionsProvider != null
                            && player.series != null && player.series.url != null
                            && !player.series.url.equals(player.seriesKey)) {
                        // Storing the series URL first means suggestions are requested at most
                        // once per series, even if requestSuggestions throws.
                        player.seriesKey = player.series.url;
                        try {
                            player.suggestionsProvider.requestSuggestions(player.series);
                        } catch (RuntimeException e) {
                            Log.w("GenyPlay", "Suggestions unavailable " + e.getClass().getSimpleName());
                        }
                    }
                    if (nextIndex > 0 && nextIndex < episodes.size()) {
                        final ListItem next = (ListItem) episodes.get(nextIndex);
                        if (next != null && UrlGuard.isAllowedSitePath(next.subtitle)) {
                            final String seriesId = player.sourceKey();
                            EpisodeSources.prefetch(next.selectedIndex, seriesId, next.subtitle);
                            // A fetch starts only when all of these hold: autoNext is on, the next
                            // card was not dismissed, data saver is off, the next source is not
                            // the one that last failed and it is not already preloaded. Any
                            // earlier preload is cancelled first, so only one runs at a time.
                            if (player.autoNext && !player.nextCardDismissed && !player.dataSaver && !next.subtitle.equals(player.lastFailureNote)
                                    && (player.preloadedEpisode == null || !player.preloadedEpisode.subtitle.equals(next.subtitle))) {
                                if (player.preloadRequest != null) {
                                    player.preloadRequest.cancel();
                                }
                                final long token = player.episodeGeneration;
                                player.preloadRequest = EpisodeSources.startFetch(player.sourceKey(), next.selectedIndex, next.subtitle, false,
                                        new QueryState(player, token, next, 1));
                            }
                        }
                    }
                }
                if (player.failureReason == 0 && !player.ended && player.pendingAction == null) {
                    if (player.activeRequest != null) {
                        // A resolution running longer than 25000 ms is cancelled and reported as
                        // source failure 1.
                        if (now - player.resolveStartedAt > 25000) {
                            player.activeRequest.cancel();
                            player.activeRequest = null;
                            Log.w("GenyPlay", "Resolution stalled");
                            PlayerController.onSourceFailure(player, 1);
                        }
                    } else if (playing && state == 2) {
                        final long position = session.p();
                        // firstFrameLatency holds the last value seen here, and any change
                        // restarts the wait. If the value stays the same for 20000 ms after the
                        // first frame, or 25000 ms before it, the connection is retried. The wait
                        // then restarts, so at most one retry happens per window.
                        if (position != player.firstFrameLatency) {
                            player.firstFrameLatency = position;
                            player.loadStartedAt = now;
                        } else if (now - player.loadStartedAt > (player.firstFrameRendered ? 20000 : 25000)) {
                            Log.w("GenyPlay", "Loading stalled host=" + PlayerController.hostForDebug(player.streamUrl));
                            player.loadStartedAt = now;
                            player.retryConnection(1);
                        }
                    }
                }
                // Resetting sleepTimerEndsAt to 0 makes the timer fire only once. autoPlay is
                // turned off before the session call, and the controls are shown afterwards.
                if (player.sleepTimerEndsAt > 0 && now >= player.sleepTimerEndsAt) {
                    player.sleepTimerEndsAt = 0L;
                    player.autoPlay = false;
                    session.U(false);
                    player.showToast(TunnelHelper.useEnglish ? "Sleep timer ended" : "Minuterie terminée");
                    player.showControls();
                }
                player.updateKeepScreenOn();
                player.handler.postDelayed(this, 1000L);
        }
    }
}
