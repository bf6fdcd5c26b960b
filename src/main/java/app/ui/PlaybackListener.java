/*
 * Turns player callbacks into updates on a shared PlayerController: saved progress, status and
 * control visibility, keep-screen-on, the stored playback speed, and recovery after playback
 * errors. Every callback starts with the same-session guard, so the controller's fields are only
 * written for the instance it currently holds. The error handler sorts a failure by its error code
 * and by a status code taken from its cause chain. It then picks a same-session retry, a fallback
 * source, a lower-resolution stream, a stream re-resolve or an error screen, and uses counters and
 * timestamps on the controller to cap repeats. Item transitions swap the controller's current
 * episode and reuse preloaded stream data when the new item matches it.
 */
package app.ui;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Player listener bound to one player instance; events from a replaced instance are ignored.
public final class PlaybackListener implements r.s0_2 {
    /**
     * Controller whose fields every callback reads and writes; its player field is compared with
     * session to detect a replaced instance.
     */
    public final PlayerController player;
    /**
     * Instance this listener was registered for; error recovery and item transitions call back
     * into it directly.
     */
    public final y.w_2 session;
    public PlaybackListener(PlayerController player, y.w_2 session) {
        this.player = player;
        this.session = session;
    }
    @Override
    public final void H(int reason, r.t0_2 oldPos, r.t0_2 newPos) {
        if (player.player != session) return;
        // Only reason values 1 and 2 restart the load timer and force a progress save; every other
        // reason is ignored.
        if (reason != 1 && reason != 2) return;
        player.loadStartedAt = SystemClock.elapsedRealtime();
        player.saveProgress(true);
    }
    @Override
    public final void I(boolean playing) {
        if (player.player != session) return;
        // Holds the current time while playing and 0 otherwise, so any elapsed-time check against
        // it must treat 0 as not set.
        player.stallStartedAt = playing ? SystemClock.elapsedRealtime() : 0L;
        // The status is hidden only when no failure is recorded, so an error message stays visible
        // even if playback resumes.
        if (playing && player.failureReason == 0) {
            player.hideStatus();
        }
        player.updateKeepScreenOn();
        player.updateProgressUi();
        player.scheduleHideControls();
    }
    @Override
    public final void a(r.k1_2 videoSize) {
        if (player.player != session) return;
        // Sizes with a non-positive a or b are ignored, which also prevents a division by zero
        // below.
        if (videoSize.a <= 0 || videoSize.b <= 0) return;
        // The ratio is a × c / b, with c replaced by 1 when it is not positive; for example 1920 ×
        // 1.0 / 1080 gives about 1.78.
        float aspectRatio = videoSize.c > 0 ? videoSize.c : 1.0f;
        player.videoAspectRatio = (videoSize.a * aspectRatio) / videoSize.b;
        player.updateResizeMode();
        // A ratio below 1, such as 1080 / 1920 = 0.56, forces fullscreen off.
        if (player.fullscreen && player.videoAspectRatio < 1.0f) {
            player.setFullscreen(false);
        }
        // Update fullscreen button visibility
        if (player.fullscreenButton != null) {
            // The button shows for ratios above 1.2, or while already in fullscreen, so fullscreen
            // can always be left; a 4:3 ratio of 1.33 shows it and 1:1 hides it.
            boolean landscape = player.videoAspectRatio > 1.2f;
            player.fullscreenButton.setVisibility(landscape || player.fullscreen ? View.VISIBLE : View.GONE);
        }
    }
    @Override
    public final void b(r.n0_2 error) {
        if (player.player != session) return;
        int code = error.e;
        int statusCode = 0;
        Throwable cause = error;
        // Walks at most eight levels of causes and stops at the first w.u_2. When none is found,
        // statusCode stays 0 and every status check below (401, 404, 500 and above) fails.
        for (int i = 0; i < 8 && cause != null; i++, cause = cause.getCause()) {
            if (cause instanceof w.u_2) {
                statusCode = ((w.u_2) cause).g;
                break;
            }
        }
        String errorName;
        // The switch only builds the log label; recovery below tests the numeric codes directly.
        // Unlisted codes of 1000000 or more are labelled custom.
        switch (code) {
            case -100: errorName = "ERROR_CODE_DISCONNECTED"; break;
            case -6: errorName = "ERROR_CODE_NOT_SUPPORTED"; break;
            case -4: errorName = "ERROR_CODE_PERMISSION_DENIED"; break;
            case -3: errorName = "ERROR_CODE_BAD_VALUE"; break;
            case -2: errorName = "ERROR_CODE_INVALID_STATE"; break;
            case 7000: errorName = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"; break;
            case 7001: errorName = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"; break;
            case -110: errorName = "ERROR_CODE_CONTENT_ALREADY_PLAYING"; break;
            case -109: errorName = "ERROR_CODE_END_OF_PLAYLIST"; break;
            case -108: errorName = "ERROR_CODE_SETUP_REQUIRED"; break;
            case -107: errorName = "ERROR_CODE_SKIP_LIMIT_REACHED"; break;
            case -106: errorName = "ERROR_CODE_NOT_AVAILABLE_IN_REGION"; break;
            case -105: errorName = "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED"; break;
            case -104: errorName = "ERROR_CODE_CONCURRENT_STREAM_LIMIT"; break;
            case -103: errorName = "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED"; break;
            case -102: errorName = "ERROR_CODE_AUTHENTICATION_EXPIRED"; break;
            case 1000: errorName = "ERROR_CODE_UNSPECIFIED"; break;
            case 1001: errorName = "ERROR_CODE_REMOTE_ERROR"; break;
            case 1002: errorName = "ERROR_CODE_BEHIND_LIVE_WINDOW"; break;
            case 1003: errorName = "ERROR_CODE_TIMEOUT"; break;
            case 1004: errorName = "ERROR_CODE_FAILED_RUNTIME_CHECK"; break;
            case 2000: errorName = "ERROR_CODE_IO_UNSPECIFIED"; break;
            case 2001: errorName = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"; break;
            case 2002: errorName = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"; break;
            case 2003: errorName = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"; break;
            case 2004: errorName = "ERROR_CODE_IO_BAD_HTTP_STATUS"; break;
            case 2005: errorName = "ERROR_CODE_IO_FILE_NOT_FOUND"; break;
            case 2006: errorName = "ERROR_CODE_IO_NO_PERMISSION"; break;
            case 2007: errorName = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"; break;
            case 2008: errorName = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"; break;
            case 3001: errorName = "ERROR_CODE_PARSING_CONTAINER_MALFORMED"; break;
            case 3002: errorName = "ERROR_CODE_PARSING_MANIFEST_MALFORMED"; break;
            case 3003: errorName = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"; break;
            case 3004: errorName = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"; break;
            case 4001: errorName = "ERROR_CODE_DECODER_INIT_FAILED"; break;
            case 4002: errorName = "ERROR_CODE_DECODER_QUERY_FAILED"; break;
            case 4003: errorName = "ERROR_CODE_DECODING_FAILED"; break;
            case 4004: errorName = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"; break;
            case 4005: errorName = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"; break;
            case 4006: errorName = "ERROR_CODE_DECODING_RESOURCES_RECLAIMED"; break;
            case 5001: errorName = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"; break;
            case 5002: errorName = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"; break;
            case 5003: errorName = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"; break;
            case 5004: errorName = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"; break;
            case 6000: errorName = "ERROR_CODE_DRM_UNSPECIFIED"; break;
            case 6001: errorName = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"; break;
            case 6002: errorName = "ERROR_CODE_DRM_PROVISIONING_FAILED"; break;
            case 6003: errorName = "ERROR_CODE_DRM_CONTENT_ERROR"; break;
            case 6004: errorName = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"; break;
            case 6005: errorName = "ERROR_CODE_DRM_DISALLOWED_OPERATION"; break;
            case 6006: errorName = "ERROR_CODE_DRM_SYSTEM_ERROR"; break;
            case 6007: errorName = "ERROR_CODE_DRM_DEVICE_REVOKED"; break;
            case 6008: errorName = "ERROR_CODE_DRM_LICENSE_EXPIRED"; break;
            default:
                errorName = code >= 1000000 ? "custom error code" : "invalid error code";
                break;
        }
        // Only the host from hostForDebug goes into the log, never the full stream URL.
        String causeSummary = "Playback error " + errorName + (statusCode > 0 ? " http=" + statusCode : "") + " host=" + PlayerController.hostForDebug(player.streamUrl);
        Log.w("GenyPlay", causeSummary);
        // Progress is saved before any branch below, including the ones that return early.
        player.saveProgress(true);
        String refreshMediaId;
        // Picks a media id whose failure may not concern the current episode. This is the failed
        // period's id when the error is a y.j with g equal to 1 and a request that the timeline
        // can locate. Otherwise it is forcedQuality when a stall happened less than 30 s ago, and
        // null in every other case.
        resolve: {
            if (error instanceof y.j) {
                y.j pe = (y.j) error;
                i0.d0_2 failedRequest = pe.l;
                if (pe.g == 1 && failedRequest != null) {
                    // Resolve the media id of the period that failed to load
                    try {
                        r.z0_2 timeline = session.y();
                        int failedIndex = timeline.b(failedRequest.a);
                        if (failedIndex != -1) {
                            refreshMediaId = PlayerController.mediaIdAt(timeline,
                                timeline.f(failedIndex, new r.x0_2(), false).c);
                            break resolve;
                        }
                    } catch (RuntimeException ignore) {}
                }
            }
            if (player.forcedQuality != null &&
                    SystemClock.elapsedRealtime() - player.lastStallTime < 30_000) {
                refreshMediaId = player.forcedQuality;
            } else {
                refreshMediaId = null;
            }
        }
        // If the failing id is the preloaded episode rather than the current one, only the preload
        // is dropped. The session is restarted with N() without setting refreshOnRetry, so the
        // current episode's state is kept.
        if (refreshMediaId != null && player.preloadedEpisode != null
                && refreshMediaId.equals(player.preloadedEpisode.subtitle)
                && player.episode != null
                && !refreshMediaId.equals(player.episode.subtitle)) {
            player.lastFailureNote = player.preloadedEpisode.subtitle;
            player.dropPreload(true);
            player.forcedQuality = null;
            session.N();
            return;
        }
        player.refreshOnRetry = true;
        // Codes 1002 and 4006 share the networkRetries counter with the audio-track branch. After
        // two retries here, an audio-track failure goes straight to error 5, because its limit is
        // 1.
        if (code == 1002 || code == 4006) {
            if (player.networkRetries < 2) {
                player.networkRetries++;
                if (code == 1002) {
                    // For 1002 the session is also sent to its current index with the constant
                    // position before being restarted.
                    session.h(session.u(), -9223372036854775807L, false);
                }
                session.N();
                return;
            }
            player.showError(code != 1002 ? 5 : 1);
            return;
        }
        // Every code from 6000 to 6999 shows error 4 at once, with no retry or fallback.
        if (code >= 6000 && code < 7000) {
            player.showError(4);
            return;
        }
        boolean forbidden = statusCode == 401 || statusCode == 403 || statusCode == 410;
        if (forbidden) {
            // With a fresh stream, a fallback source is tried before any refresh.
            boolean withFreshStream = player.stream != null && PlayerController.isStreamFresh(player.stream);
            if (withFreshStream && player.tryFallback()) return;
            long now = SystemClock.elapsedRealtime();
            // A refresh recorded less than 60 s ago is not repeated. After that, a failing
            // fallback shows error 1 while the episode API pause is active and error 3 otherwise.
            if (player.lastRefreshAt != 0
                    && now - player.lastRefreshAt < 60000L) {
                if (!player.tryFallback()) {
                    int fallbackError = EpisodeSources.isEpisodeApiPaused() ? 1 : 3;
                    player.showError(fallbackError);
                }
                return;
            }
            // Otherwise the current stream is released and the episode resolved again; each later
            // 401/403/410 within 60 s of a recorded refresh takes the branch above.
            player.releaseStream(player.stream, player.episode);
            player.resolveEpisode(true);
            return;
        }
        // Any 4xx except 408 and 429 counts as missing: 451 lands here, while 429 falls through to
        // the network check.
        boolean missing = statusCode == 404
            || (statusCode >= 400 && statusCode < 500
                && statusCode != 408 && statusCode != 429);
        if (missing || code == 2006
                || code == 2005
                || code == 2007
                || code == 2003
                || code == 2008
                || code == 3001
                || code == 3002
                || code == 3004) {
            if (!player.tryFallback()) player.showError(3);
            return;
        }
        // An unsupported container tries a fallback and then shows error 5 rather than error 3.
        if (code == 3003) {
            if (!player.tryFallback()) player.showError(5);
            return;
        }
        if (code >= 4001
                && code <= 4005) {
            // The first decoder failure switches to a lower resolution; later decoder failures try
            // a fallback and then error 5.
            if (!player.lowQualityFallback) {
                player.lowQualityFallback = true;
                // Try the highest source up to 720p that is not the current one
                LinkEntry lowerQuality = null;
                int lowerHeight = -1;
                if (player.stream != null) {
                    // The height comes from group 1 of RESOLUTION_PATTERN, and labels without a
                    // match are skipped. With heights 1080, 720 and 480 where the 720 entry is
                    // playing, 480 is chosen; on equal heights the first one seen wins.
                    for (Object item : player.stream.items) {
                        LinkEntry candidate = (LinkEntry) item;
                        int height = -1;
                        if (candidate.label != null) {
                            Matcher m = PlayerController.RESOLUTION_PATTERN.matcher(candidate.label);
                            if (m.find()) height = Integer.parseInt(m.group(1));
                        }
                        if (height > 0 && height <= 720 && height > lowerHeight &&
                                !candidate.url.equals(player.streamUrl) && UrlGuard.isAllowedUrl(candidate.url)) {
                            lowerQuality = candidate;
                            lowerHeight = height;
                        }
                    }
                }
                if (lowerQuality != null)
                    player.loadStream(lowerQuality.url, lowerQuality.description, player.positionMs);
                else { player.applyTrackParameters(session); session.N(); }
            } else if (!player.tryFallback()) {
                player.showError(5);
            }
            return;
        }
        if (code >= 5001
                && code <= 5004) {
            // Audio-track codes get one retry on the shared networkRetries counter, then error 5.
            if (player.networkRetries < 1) {
                player.networkRetries++;
                session.N();
            } else {
                player.showError(5);
            }
            return;
        }
        // Check for network-related errors
        boolean network = code == 2000
            || code == 2001
            || code == 2002
            || code == 2004
            || code == 1003
            || code == 1001
            || statusCode >= 500 || statusCode == 408 || statusCode == 429;
        // This path runs only before the first frame and only for proxy URLs. On that CDN prefix
        // it also sets the pause that isEpisodeApiPaused reads in the 401/403/410 branch above.
        if (network && !player.firstFrameRendered
                && UrlGuard.decodeProxyUrl(player.streamUrl) != null) {
            String failedUrl = player.streamUrl;
            if (failedUrl != null && failedUrl.startsWith("https://cdn.dramadizilerim.xyz/")) {
                // Pause this host's episode APIs for ten minutes
                EpisodeSources.episodeApiPausedUntil = SystemClock.elapsedRealtime() + 600000L;
            }
            if (player.tryFallback()) return;
        }
        // Anything that reaches this line retries the connection with 1 for network failures and 3
        // for all others.
        player.retryConnection(network ? 1 : 3);
    }
    @Override
    public final void j(r.e1_2 tracks) {
        if (player.player != session) return;
        boolean noCaptions = !tracks.w.contains(3);
        player.setCaptionsEnabled(noCaptions);
    }
    @Override
    public final void o(int reason, boolean playWhenReady) {
        if (player.player != session) return;
        // autoPlay follows playWhenReady unless the user paused or the controller was released, so
        // a user pause is not overwritten.
        if (!player.userPaused && !player.released) {
            player.autoPlay = playWhenReady;
        }
        if (!playWhenReady) {
            player.saveProgress(true);
        }
        player.updateKeepScreenOn();
        player.updatePlayPauseIcon();
        if (!playWhenReady) {
            player.showControls();
        } else {
            player.scheduleHideControls();
        }
    }
    @Override
    public final void t(r.o0_2 parameters) {
        if (player.player != session) return;
        // Speed changes made while hold-speed is active are not stored
        if (player.speedBoostActive) return;
        // Speeds outside 0.5 to 2.0 are neither stored nor shown.
        if (parameters.a < 0.5f || parameters.a > 2.0f) return;
        // Ignore a differing speed reported within a second of the controls being shown
        boolean expectedChange = (SystemClock.uptimeMillis() - player.boostEndedAt < 1000)
                && parameters.a != player.playbackSpeed;
        if (expectedChange) {
            return;
        }
        player.playbackSpeed = parameters.a;
        if (player.secondaryLabel != null) player.secondaryLabel.setText(player.speedButtonLabel());
        // The speed is persisted asynchronously under the "speed" key.
        player.prefs.edit().putFloat("speed", player.playbackSpeed).apply();
    }
    @Override
    public final void v(int state) {
        if (player.player != session) return;
        long now = SystemClock.elapsedRealtime();
        if (state == 3) {
            // State 3 updates anything only while the current episode is the one playing. The
            // first-frame bookkeeping and its save happen once per episode, until the transition
            // handler resets the flag.
            if (player.isCurrentEpisodePlaying()) {
                if (!player.firstFrameRendered) {
                    player.firstFrameRendered = true;
                    player.readyAt = now;
                    player.saveProgress(true);
                }
                player.loadStartedAt = now;
                int d = PlayerController.clampToInt(session.B());
                // A non-positive duration keeps the previous value instead of overwriting it.
                if (d > 0) player.durationMs = d;
                // The status stays visible while there is a failure, after the end of playback, or
                // while an action is pending.
                if (player.failureReason == 0
                        && !player.ended && player.pendingAction == null) {
                    player.hideStatus();
                }
            }
        } else if (state == 2) {
            player.loadStartedAt = now;
            // State 2 restarts the load timer and records p() into firstFrameLatency.
            player.firstFrameLatency = session.p();
        } else if (state == 4) {
            ArrayList queue = player.episodes;
            boolean currentEnded = player.isCurrentEpisodePlaying();
            // The ended flag makes completion run once; a repeated state 4 after the end overlay
            // does nothing.
            if (currentEnded && !player.ended) {
                player.completed = true;
                player.positionMs = player.durationMs;
                player.saveProgress(true);
                int finishedIndex = player.indexOfEpisode(player.episode);
                int nextIndex = finishedIndex + 1;
                // nextIndex > 0 rejects a finished index of -1, which would give nextIndex 0 and
                // count as no next episode.
                boolean hasNext = nextIndex > 0 && nextIndex < queue.size();
                if (player.autoNext && !player.nextCardDismissed && hasNext) {
                    player.playEpisode((ListItem) queue.get(nextIndex), 0);
                } else {
                    player.autoPlay = false;
                    player.ended = true;
                    player.cancelPendingLoads();
                    player.updateKeepScreenOn();
                    // The overlay receives true when there is no next episode.
                    player.showEndOverlay(!hasNext);
                }
            }
        }
        // These refreshes run for every state, including the ones not handled above.
        player.updateKeepScreenOn();
        player.scheduleProgressTick();
        player.updateProgressUi();
    }
    @Override
    public final void y(r.f0_2 item, int reason) {
        if (player.player != session) return;
        if (item == null) return;
        // Only reasons 1 and 2 switch episodes. For reason 1 the outgoing episode is saved as
        // completed at its full duration before the swap.
        if (reason != 1
                && reason != 2) return;
        boolean seamlessLoop = reason == 1;
        ArrayList queue = player.episodes;
        String nextMediaId = item.a;
        // Nothing to do when the item is already the current episode
        boolean alreadyCurrent = player.episode != null
            && player.episode.subtitle.equals(nextMediaId);
        if (alreadyCurrent) {
            return;
        }
        // Find the episode for the new item
        ListItem nextEpisode = null;
        EditableItem nextStream = null;
        String nextUrl = "";
        String nextLabel = "";
        // A preloaded match reuses its stream, URL and MIME type. A plain queue match leaves
        // stream null and the URL and label empty. An id found in neither returns without changing
        // any state.
        if (player.preloadedEpisode != null && player.preloadedEpisode.subtitle.equals(nextMediaId)) {
            nextEpisode = player.preloadedEpisode;
            nextStream = player.preloadedStream;
            nextUrl = player.preloadUrl;
            nextLabel = player.preloadMimeType;
        } else {
            int nextIndex = -1;
            if (nextMediaId != null) {
                for (int i = 0; i < queue.size(); i++) {
                    if (nextMediaId.equals(((ListItem) queue.get(i)).subtitle)) { nextIndex = i; break; }
                }
            }
            if (nextIndex < 0) {
                return;
            }
            nextEpisode = (ListItem) queue.get(nextIndex);
        }
        if (seamlessLoop) {
            player.completed = true;
            player.positionMs = player.durationMs;
        }
        // This save still records the outgoing episode, because the episode fields change only
        // below.
        player.saveProgress(true);
        // Invalidate all old counters
        player.loadGeneration++;
        player.episodeGeneration++;
        player.cancelPendingLoads();
        // Clear old references
        player.preloadedEpisode = null;
        player.preloadedStream = null;
        player.preloadMimeType = "";
        player.preloadUrl = "";
        // Reset stream state
        player.episode = nextEpisode;
        player.stream = nextStream;
        player.streamUrl = nextUrl;
        player.streamMimeType = nextLabel;
        player.positionMs = PlayerController.clampToInt(session.w());
        player.durationMs = PlayerController.clampToInt(session.B());
        player.ended = false;
        player.completed = false;
        player.failureReason = 0;
        player.forcedQuality = null;
        player.resetRetryState();
        int stale = session.u();
        if (stale > 0) session.P(0, stale);
        long now = SystemClock.elapsedRealtime();
        // Compares E() with 3, the same value v() uses for its first-frame bookkeeping, so an
        // already-playing item does not run first-frame logic twice.
        player.firstFrameRendered = session.E() == 3;
        player.readyAt = player.firstFrameRendered ? now : 0;
        player.stallStartedAt = session.g() ? now : 0;
        player.resumePending = false;
        player.loadStartedAt = now;
        player.firstFrameLatency = -1;
        player.hideOverlays();
        player.hideNextCard();
        player.updateTitles();
        // A second save now records the incoming episode with the position read from the session.
        player.saveProgress(true);
        if (player.firstFrameRendered) player.hideStatus();
        player.scheduleProgressTick();
        player.updateKeepScreenOn();
        player.updateProgressUi();
    }
}
