/*
 * Runs one of many PlayerController operations, chosen by an integer action code, so one Runnable
 * type can be posted to a handler or handed over as a callback for each operation. Codes 0 to 16
 * cover the playback lifecycle: full stop, release, pause, resume, network retry, delayed hiding
 * of views, player reload, stream re-resolution and topping up suggestions after the end. Codes 17
 * to 24 cover settings actions. Every picker among them receives a fresh task with code 25, which
 * falls to the default branch and calls showSettings. All state read and written lives on the
 * controller; the task holds only the code and the controller.
 */
package app.ui;

import android.app.Dialog;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

import app.compat.SaveTask;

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
        // Only case 11 reads this, and there it is cleared when autoPlay is off or the user has
        // paused.
        boolean playWhenReady = true;
        switch (this.action) {
            // Full stop. The released and userPaused flags are set even when no player is active,
            // so a later case 11 reload keeps playWhenReady false.
            case 0:
                Handler handler = playerController.handler;
                playerController.released = true;
                playerController.userPaused = true;
                // Stopping from picture-in-picture, or while a resume after PiP is pending, also
                // drops that resume and turns autoPlay off.
                if (playerController.inPictureInPicture || playerController.resumeAfterPip) {
                    playerController.resumeAfterPip = false;
                    playerController.autoPlay = false;
                }
                // Progress is saved and both generation counters are incremented before pending
                // loads are cancelled. All posted runnables and the preload state are cleared
                // before releasePlayer runs.
                if (playerController.isPlayerActive()) {
                    playerController.saveProgress(true);
                    playerController.loadGeneration++;
                    playerController.episodeGeneration++;
                    playerController.cancelPendingLoads();
                    handler.removeCallbacks(playerController.progressTicker);
                    handler.removeCallbacks(playerController.retryRunnable);
                    playerController.preloadedEpisode = null;
                    playerController.preloadedStream = null;
                    playerController.preloadMimeType = "";
                    playerController.preloadUrl = "";
                    playerController.endSpeedBoost();
                    playerController.resetSlide();
                    handler.removeCallbacks(playerController.progressUpdater);
                    handler.removeCallbacks(playerController.hideControlsRunnable);
                    SlidingPanel slidingPanel = playerController.sheet;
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
                // Pause is ignored in picture-in-picture. Otherwise userPaused is set even without
                // an active player, so resume paths see it.
                if (playerController.inPictureInPicture) {
                    return;
                }

                playerController.userPaused = true;
                if (playerController.isPlayerActive()) {
                    playerController.endSpeedBoost();

                    y.w_2 exoPlayer = playerController.player;
                    if (exoPlayer != null) {
                        exoPlayer.U(false);
                    }

                    playerController.saveProgress(true);
                    playerController.updateKeepScreenOn();
                }
                return;
            // Resume clears the three flags. The player's U receives true only when autoPlay is
            // on, failureReason is 0, the episode has not ended and isCurrentEpisodePlaying holds.
            // The keep-screen-on, immersive, progress and hide-controls updates run either way.
            case 3:
                playerController.userPaused = false;
                playerController.released = false;
                playerController.resumeAfterPip = false;
                if (playerController.isPlayerActive()) {
                    playerController.resumeIfNeeded();

                    y.w_2 exoPlayer = playerController.player;
                    if (exoPlayer != null && playerController.autoPlay && playerController.failureReason == 0
                            && !playerController.ended && playerController.isCurrentEpisodePlaying()) {
                        exoPlayer.U(true);
                    }

                    playerController.updateKeepScreenOn();
                    playerController.applyImmersive();
                    playerController.postProgressUpdate();
                    playerController.scheduleHideControls();
                    return;
                }
                return;
            // Retries only for failureReason 1, and while networkRetries is below 3. For example,
            // at 2 one more retry runs and the count reaches 3, after which this case does
            // nothing.
            case 4:
                if (playerController.isPlayerActive() && !playerController.released
                        && playerController.failureReason == 1 && playerController.networkRetries < 3) {
                    playerController.networkRetries++;
                    playerController.retryPlayback(true);
                }
                return;
            case 5:
                // Cancels a pending suggestion. If playback has already ended, the status is
                // hidden and the end overlay is shown instead.
                if (playerController.suggestionPending) {
                    playerController.cancelSuggestion();
                    if (playerController.isPlayerActive() && playerController.ended) {
                        playerController.hideStatus();
                        playerController.showEndOverlay(true);
                        return;
                    }
                    return;
                }
                return;
            case 6:
                playerController.hideControls();
                return;
            case 7:
                // Fades the lock overlay out over 200 ms and then runs SaveTask code 19 with that
                // view.
                View lockOverlay = playerController.lockOverlay;
                if (lockOverlay != null) {
                    SaveTask endAction = new SaveTask(19, lockOverlay);
                    lockOverlay.animate().alpha(0.0f).setDuration(200L).withEndAction(endAction).start();
                    return;
                }
                return;
            case 8:
                // Same fade for the toast view, ending with SaveTask code 18.
                View toastView = playerController.toastView;
                if (toastView != null) {
                    SaveTask hideAction = new SaveTask(18, toastView);
                    toastView.animate().alpha(0.0f).setDuration(200L).withEndAction(hideAction).start();
                    return;
                }
                return;
            case 9:
                playerController.released = false;
                if (playerController.isPlayerActive()) {
                    playerController.resumeIfNeeded();
                    playerController.postProgressUpdate();
                    return;
                }
                return;
            case 10:
                // Re-checks controlsVisible when the task runs, so the layer is left alone if the
                // controls are showing at that moment.
                if (playerController.controlsVisible) {
                    return;
                }
                View controlsLayer = playerController.controlsLayer;
                if (controlsLayer != null) {
                    controlsLayer.setVisibility(View.GONE);
                    return;
                }
                return;
            // Reload for the current episode. When E() is 3, g0 is called, and if p0.f is then
            // null only the status is hidden. Otherwise loadStartedAt is reset to now and
            // firstFrameLatency to -1. playWhenReady is true only with autoPlay on and userPaused
            // off, so a pause from case 2 keeps it false.
            case 11:
                y.w_2 player = playerController.player;
                if (player != null && playerController.isCurrentEpisodePlaying()) {
                    if (player.E() == 3) {
                        player.g0();
                        if (player.p0.f == null) {
                            playerController.hideStatus();
                            return;
                        }
                    }
                    playerController.loadStartedAt = SystemClock.elapsedRealtime();
                    playerController.firstFrameLatency = -1L;
                    if (player.E() != 1) {
                        player.a0();
                    }
                    boolean autoPlay = playerController.autoPlay;
                    if (!autoPlay || playerController.userPaused) {
                        playWhenReady = false;
                    }
                    player.U(playWhenReady);
                    player.N();
                    return;
                }
                return;
            // Code 12 releases the current stream before resolving the episode again. Code 13
            // resolves without releasing.
            case 12:
                playerController.releaseStream(playerController.stream, playerController.episode);
                playerController.resolveEpisode(false);
                return;
            case 13:
                playerController.resolveEpisode(false);
                return;
            case 14:
                playerController.scheduleHideControls();
                return;
            case 15:
                // Rebuilds suggestions only while they are showing, a gesture view exists and the
                // freshly computed viewport key differs from the stored viewportKey.
                if (playerController.isSuggestionsShowing() && playerController.gestureView != null && !playerController.viewportKey.equals(playerController.computeViewportKey())) {
                    playerController.buildSuggestions();
                    return;
                }
                return;
            // Tops up suggestions after the end, but only with no failure and nothing pending. It
            // does nothing when episodeAtOffset(1) finds a next episode.
            case 16:
                if (playerController.isPlayerActive() && playerController.ended
                        && !playerController.suggestionPending && playerController.failureReason == 0) {
                    if (playerController.episodeAtOffset(1) != null) {
                        return;
                    }
                    View endOverlay = playerController.endOverlay;
                    // getVisibility() == 0 means View.VISIBLE.
                    if (endOverlay != null && endOverlay.getVisibility() == 0) {
                        overlayVisible = true;
                    }
                    if (overlayVisible || (playerController.isSuggestionsShowing() && playerController.suggestions.size() < 4)) {
                        ArrayList suggestions = playerController.loadSuggestions();
                        // With the end overlay visible, any non-empty list is shown. Otherwise the
                        // new list replaces the on-screen one only if it is longer. For example,
                        // with 2 showing, a load of 5 rebuilds with 5 while a load of 2 changes
                        // nothing.
                        if (suggestions.size() > (overlayVisible ? 0 : playerController.suggestions.size())) {
                            if (overlayVisible) {
                                playerController.showSuggestions(suggestions);
                                return;
                            } else {
                                playerController.suggestions = suggestions;
                                playerController.buildSuggestions();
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
                // screenBrightness -1 is BRIGHTNESS_OVERRIDE_NONE, which returns the window to the
                // system brightness. The toast is shown even when there is no dialog window.
                Dialog dialog = playerController.dialog;
                if (dialog != null && dialog.getWindow() != null) {
                    WindowManager.LayoutParams params = playerController.dialog.getWindow().getAttributes();
                    params.screenBrightness = -1.0F;
                    playerController.dialog.getWindow().setAttributes(params);
                }
                playerController.showToast(TunnelHelper.useEnglish ? "Phone brightness restored" : "Luminosité du téléphone rétablie");
                return;
            case 19:
                // The initial index passed is -1 while sleepTimerEndsAt is positive, and 0 (Off)
                // otherwise. Choices go to BrightnessListener code 5.
                playerController.showOptionDialog(TunnelHelper.useEnglish ? "Sleep timer" : "Minuterie d’arrêt", new String[]{TunnelHelper.useEnglish ? "Off" : "Désactivée", "15 min", "30 min", "60 min", "90 min"}, playerController.sleepTimerEndsAt > 0L ? -1 : 0, new BrightnessListener(playerController, 5), new ControllerTask(playerController, 25));
                return;
            case 20:
                playerController.sheet.dismiss();
                // After an end or a failure the episode is restarted in full. Otherwise completed
                // and positionMs are cleared, i(5, 0) is called on the player if it is playing
                // this episode, and progress is saved.
                if (playerController.ended || playerController.failureReason != 0) {
                    playerController.restartEpisode();
                } else {
                    playerController.completed = false;
                    playerController.positionMs = 0;
                    if (playerController.player != null && playerController.isCurrentEpisodePlaying()) {
                        playerController.player.i(5, 0L);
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
                // The current fitMode is the initial index. Choices go to BrightnessListener code
                // 6.
                playerController.showOptionDialog(TunnelHelper.useEnglish ? "Picture fit" : "Format d’image", PlayerController.fitModes(), playerController.fitMode, new BrightnessListener(playerController, 6), new ControllerTask(playerController, 25));
                return;
            // Code 25, and any other code not listed above, reopens the settings menu.
            default:
                playerController.showSettings();
                return;
        }
    }
}
