package app.ui;

import android.app.Dialog;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

import app.compat.SaveTask;

/**
 * Runs one PlayerController action chosen by action. Pickers get a task with action 25, which
 * falls to the default case and reopens settings.
 */
public final class ControllerTask implements Runnable {
    public final int action;
    public final PlayerController controller;

    public ControllerTask(PlayerController controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    @Override
    public final void run() {
        boolean overlayVisible = false;
        PlayerController playerController = this.controller;
        boolean playWhenReady = true;
        switch (this.action) {
            // Case 0 marks the player released and user-paused. When the player is active,
            // progress is saved first, both tokens are bumped, pending loads, callbacks and state
            // are dropped, and the player is released last.
            case 0:
                Handler handler = playerController.handler;
                playerController.released = true;
                playerController.userPaused = true;
                // Picture-in-picture, or a pending request for it, also drops that request and any
                // pending autoplay.
                if (playerController.inPictureInPicture || playerController.pipRequested) {
                    playerController.pipRequested = false;
                    playerController.autoPlayPending = false;
                }
                if (playerController.isPlayerActive()) {
                    playerController.saveProgress(true);
                    playerController.requestToken++;
                    playerController.generationToken++;
                    playerController.cancelPendingLoads();
                    handler.removeCallbacks(playerController.progressTicker);
                    handler.removeCallbacks(playerController.retryRunnable);
                    playerController.pendingEpisode = null;
                    playerController.pendingStream = null;
                    playerController.pendingSubtitleLabel = "";
                    playerController.pendingSubtitleText = "";
                    playerController.restoreSpeed();
                    playerController.resetSlide();
                    handler.removeCallbacks(playerController.updateProgressRunnable);
                    handler.removeCallbacks(playerController.hideControlsRunnable);
                    SlidingPanel slidingPanel = playerController.controlsView;
                    if (slidingPanel != null) {
                        slidingPanel.reset();
                    }
                    playerController.releasePlayer();
                    playerController.updateKeepScreenOn();
                    return;
                }
                return;
            case 1:
                playerController.release();
                return;
            case 2:
                // Case 2 ignores pause requests in picture-in-picture, so playback continues
                // there.
                if (playerController.inPictureInPicture) {
                    return;
                }

                playerController.userPaused = true;
                if (playerController.isPlayerActive()) {
                    playerController.restoreSpeed();

                    y.w_2 exoPlayer = playerController.exoPlayer;
                    if (exoPlayer != null) {
                        exoPlayer.U(false);
                    }

                    playerController.saveProgress(true);
                    playerController.updateKeepScreenOn();
                }
                return;
            // Case 3 clears the paused, released and PiP flags. Play resumes only with autoplay
            // pending, mode 0, no error, and the current episode playing.
            case 3:
                playerController.userPaused = false;
                playerController.released = false;
                playerController.pipRequested = false;
                if (playerController.isPlayerActive()) {
                    playerController.resumeIfStalled();

                    y.w_2 exoPlayer = playerController.exoPlayer;
                    if (exoPlayer != null && playerController.autoPlayPending && playerController.playbackMode == 0
                            && !playerController.errorState && playerController.isCurrentEpisodePlaying()) {
                        exoPlayer.U(true);
                    }

                    playerController.updateKeepScreenOn();
                    playerController.hideSystemUi();
                    playerController.postProgressUpdate();
                    playerController.scheduleControlsHide();
                    return;
                }
                return;
            case 4:
                // Case 4 allows at most 3 retries, and only in mode 1.
                if (playerController.isPlayerActive() && !playerController.released
                        && playerController.playbackMode == 1 && playerController.playRetries < 3) {
                    playerController.playRetries++;
                    playerController.retryWithReset(true);
                }
                return;
            case 5:
                if (playerController.suggestionsActive) {
                    playerController.cancelSuggestions();
                    if (playerController.isPlayerActive() && playerController.errorState) {
                        playerController.hideErrorLayer();
                        playerController.showEndScreen(true);
                        return;
                    }
                    return;
                }
                return;
            case 6:
                playerController.hideNextCard();
                return;
            case 7:
                View lockOverlay = playerController.lockOverlay;
                if (lockOverlay != null) {
                    SaveTask endAction = new SaveTask(19, lockOverlay);
                    lockOverlay.animate().alpha(0.0f).setDuration(200L).withEndAction(endAction).start();
                    return;
                }
                return;
            case 8:
                View toastView = playerController.toastView;
                if (toastView != null) {
                    SaveTask hideAction = new SaveTask(18, toastView);
                    toastView.animate().alpha(0.0f).setDuration(200L).withEndAction(hideAction).start();
                    return;
                }
                return;
            // Case 9 clears only the released flag. Unlike case 3, it leaves userPaused as it is.
            case 9:
                playerController.released = false;
                if (playerController.isPlayerActive()) {
                    playerController.resumeIfStalled();
                    playerController.postProgressUpdate();
                    return;
                }
                return;
            case 10:
                // Case 10 hides the layer only if the controls were not shown again before this
                // ran.
                if (playerController.controlsVisible) {
                    return;
                }
                View controlsLayer = playerController.controlsLayer;
                if (controlsLayer != null) {
                    controlsLayer.setVisibility(8);
                    return;
                }
                return;
            case 11:
                y.w_2 player = playerController.exoPlayer;
                if (player != null && playerController.isCurrentEpisodePlaying()) {
                    // In state 3, when p0.f is null after g0, only the error layer is hidden and
                    // nothing restarts.
                    if (player.E() == 3) {
                        player.g0();
                        if (player.p0.f == null) {
                            playerController.hideErrorLayer();
                            return;
                        }
                    }
                    playerController.playbackStartTime = SystemClock.elapsedRealtime();
                    playerController.lastResumePosition = -1L;
                    if (player.E() != 1) {
                        player.a0();
                    }
                    boolean autoPlay = playerController.autoPlayPending;
                    // Playback starts only when autoplay is pending and the user has not paused.
                    if (!autoPlay || playerController.userPaused) {
                        playWhenReady = false;
                    }
                    player.U(playWhenReady);
                    player.N();
                    return;
                }
                return;
            case 12:
                playerController.saveResumePoint(playerController.currentStream, playerController.currentEpisode);
                playerController.loadEpisode(false);
                return;
            case 13:
                playerController.loadEpisode(false);
                return;
            case 14:
                playerController.scheduleControlsHide();
                return;
            case 15:
                // Case 15 rebuilds suggestions only when the viewport signature differs from the
                // one last built for.
                if (playerController.isEpisodesPanelShowing() && playerController.gestureSurface != null && !playerController.lastViewportSignature.equals(playerController.viewportSignature())) {
                    playerController.buildEndSuggestions();
                    return;
                }
                return;
            case 16:
                if (playerController.isPlayerActive() && playerController.errorState
                        && !playerController.suggestionsActive && playerController.playbackMode == 0) {
                    // Case 16 does nothing while a next episode exists.
                    if (playerController.episodeAtOffset(1) != null) {
                        return;
                    }
                    View endOverlay = playerController.endOverlay;
                    if (endOverlay != null && endOverlay.getVisibility() == 0) {
                        overlayVisible = true;
                    }
                    if (overlayVisible || (playerController.isEpisodesPanelShowing() && playerController.endSuggestions.size() < 4)) {
                        ArrayList suggestions = playerController.fetchSuggestions();
                        // A visible overlay takes any non-empty list. The panel list is replaced
                        // only when the fetch returns more entries than it already holds.
                        if (suggestions.size() > (overlayVisible ? 0 : playerController.endSuggestions.size())) {
                            if (overlayVisible) {
                                playerController.showEndSuggestions(suggestions);
                                return;
                            } else {
                                playerController.endSuggestions = suggestions;
                                playerController.buildEndSuggestions();
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            case 17:
                playerController.showSpeedPicker(new ControllerTask(playerController, 25));
                return;
            case 18:
                Dialog dialog = playerController.dialog;
                if (dialog != null && dialog.getWindow() != null) {
                    WindowManager.LayoutParams params = playerController.dialog.getWindow().getAttributes();
                    // A value of -1 drops the window override so the system brightness applies
                    // again.
                    params.screenBrightness = -1.0F;
                    playerController.dialog.getWindow().setAttributes(params);
                }
                playerController.showToast(TunnelHelper.useEnglish ? "Phone brightness restored" : "Luminosité du téléphone rétablie");
                return;
            case 19:
                // The selected index is -1 while a timer runs, so no fixed option is marked, and 0
                // (Off) otherwise.
                playerController.showOptionDialog(TunnelHelper.useEnglish ? "Sleep timer" : "Minuterie d’arrêt", new String[]{TunnelHelper.useEnglish ? "Off" : "Désactivée", "15 min", "30 min", "60 min", "90 min"}, playerController.sleepTimerEnd > 0L ? -1 : 0, new BrightnessListener(playerController, 5), new ControllerTask(playerController, 25));
                return;
            case 20:
                playerController.controlsView.dismiss();
                // In an error state or a non-zero mode, playback is retried. Otherwise the
                // fallback flag and start position are cleared before progress is saved.
                if (playerController.errorState || playerController.playbackMode != 0) {
                    playerController.retryPlayback();
                } else {
                    playerController.fallbackTried = false;
                    playerController.startPositionMs = 0;
                    if (playerController.exoPlayer != null && playerController.isCurrentEpisodePlaying()) {
                        playerController.exoPlayer.i(5, 0L);
                    }
                    playerController.saveProgress(true);
                }
                return;
            case 21:
                playerController.showQualityPicker(new ControllerTask(playerController, 25));
                return;
            case 22:
                playerController.showTrackPicker(1, new ControllerTask(playerController, 25));
                return;
            case 23:
                playerController.showSubtitleSettings(new ControllerTask(playerController, 25));
                return;
            case 24:
                playerController.showOptionDialog(TunnelHelper.useEnglish ? "Picture fit" : "Format d’image", PlayerController.fitModes(), playerController.resizeMode, new BrightnessListener(playerController, 6), new ControllerTask(playerController, 25));
                return;
            // Also reached by action 25, which pickers use to return to settings.
            default:
                playerController.showSettings();
                return;
        }
    }
}
