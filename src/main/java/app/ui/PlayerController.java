/*
 * Plays a series episode by episode in a fullscreen dialog. For each episode it fetches a stream
 * through EpisodeSources, builds a media source and a lazily created player, and keeps the status,
 * controls, end-screen, suggestion and next-episode layers in step with playback. Nearly all state
 * sits in public fields that helper classes such as ControllerTask, UpdateTask, QueryState,
 * PlaybackListener and the click listeners read and change. Those helpers call back into these
 * methods through the main-thread handler. playEpisode, resolveEpisode and release bump
 * loadGeneration, and isLoadCurrent compares a captured generation against it, so late results
 * from an older load can be recognised. Failures pass through onSourceFailure, retryConnection and
 * showError, which set failureReason and post timed retries. playEpisode, retryPlayback and
 * resetRetryState clear that state again, and release tears the session down and clears the dialog
 * so isPlayerActive turns false.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Rational;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calnorix.geny.MainActivity;

/** Fullscreen-only playback experience for the entertainment home. */
public final class PlayerController {
    /**
     * Matches a 3- or 4-digit number followed by optional spaces and a p, in any case. pickStream
     * reads group 1 as the height. For example "HD 720p" yields 720, "1080 P" yields 1080, and
     * "4K" does not match.
     */
    public static final Pattern RESOLUTION_PATTERN = Pattern.compile("(\\d{3,4})\\s*p", Pattern.CASE_INSENSITIVE);
    /**
     * One shared instance built with 3. buildMediaSource passes it to every source factory through
     * i, so all media sources built here share it.
     */
    public static final HttpRetryPolicy extractorFactory = new HttpRetryPolicy(3);
    /**
     * Speeds offered by showSpeedPicker, four chips per row. The first and last entries equal the
     * 0.5 and 2.0 bounds the constructor enforces on the stored speed.
     */
    public static final float[] SPEEDS = {0.5F, 0.75F, 1.0F, 1.25F, 1.5F, 1.75F, 2.0F};
    /**
     * Caption sizes offered by showSubtitleSettings. They pair by index with its four labels, from
     * Small to Very large; the stored value is only range-checked to 0.5–2.0 in the constructor.
     */
    public static final float[] CAPTION_SCALES = {0.75F, 1.0F, 1.25F, 1.5F};
    public TextView endTitle;
    /**
     * Resolved stream info for the current episode. buildMediaSource reads its source, group and
     * extras; pickStream reads items, id and label; tryFallback walks its tags; releaseStream uses
     * note and position. playEpisode and release set it to null.
     */
    public EditableItem stream;
    public TextView endMessage;
    /**
     * Stream info for the episode queued after the current one. playEpisode, loadStream,
     * dropPreload and release clear it together with preloadedEpisode, preloadUrl and
     * preloadMimeType.
     */
    public EditableItem preloadedStream;
    public TextView nextCountdownText;
    /**
     * The fetch started by resolveEpisode. While non-null, updateKeepScreenOn counts the session
     * as loading and resumeIfNeeded does not start another load. onSourceFailure and
     * cancelPendingLoads clear it.
     */
    public ResolveTask activeRequest;
    public app.compat.PositionListener suggestionsProvider;
    public TextView nextEpisodeTitle;
    /**
     * Fetch for the following episode. cancelPendingLoads, loadStream and dropPreload cancel it
     * before a new load can replace the playlist.
     */
    public ResolveTask preloadRequest;
    public TextView previewEpisodeTitle;
    /**
     * Registered elsewhere, unregistered in release; a runtime error during unregistering is
     * ignored.
     */
    public NetworkStateCallback networkCallback;
    public TextView previewSeriesTitle;
    /**
     * Network last reported to onNetworkChanged. It is compared with equals to tell a repeated
     * callback for the same network from a switch to another one.
     */
    public Network currentNetwork;
    public TextView boostLabel;
    /**
     * The one delayed action posted by postDelayedAction; posting another first removes this one
     * from the handler.
     */
    public ConditionalRunnable pendingAction;
    public TextView toastView;
    /**
     * Cleared by cancelSuggestion, which then also resets the catalogue view's preparingEpisode
     * flag.
     */
    public boolean suggestionPending;
    public TextView infoText;
    public ImageView posterView;
    public ImageView statusIcon;
    /**
     * True during hideStatus's 220 ms fade-out, so isStatusShowing already reports the layer as
     * hidden and showStatus can interrupt the fade.
     */
    public boolean statusHiding;
    public ImageView playPauseButton;
    public ImageView fullscreenButton;
    public String lastFailureNote;
    public ImageView endIcon;
    /**
     * Episode id last written by saveProgress. With savedPosition, savedDuration and
     * savedCompleted it lets saveProgress skip writes whose values have not changed.
     */
    public String savedEpisodeId;
    /**
     * uptimeMillis when the current buffering spell began, or 0 when not buffering.
     * updateProgressUi uses it to delay the spinner.
     */
    public long bufferingSince;
    public Button retryButton;
    /**
     * Bumped by playEpisode, resolveEpisode and release. postDelayedAction and resolveEpisode
     * capture the value, and isLoadCurrent compares a captured value against the current one.
     */
    public long loadGeneration;
    public Button episodesButton;
    public long episodeGeneration;
    public Button endPrimaryButton;
    /**
     * elapsedRealtime deadline of the sleep timer, or 0 when off. showSettings shows the whole
     * minutes left, never fewer than 1.
     */
    public long sleepTimerEndsAt;
    public Button endSecondaryButton;
    public long readyAt;
    /**
     * While true, the root layout is attached to the activity window and the dialog is hidden.
     * isPlayerActive still returns true, and updateControlsVisibility keeps the controls hidden.
     */
    public boolean inPictureInPicture;
    public ProgressBar loadingBar;
    public long stallStartedAt;
    /**
     * Set by exitPictureInPicture to whether the controller was not released at that moment.
     */
    public boolean resumeAfterPip;
    public ProgressBar bufferingBar;
    public long resolveStartedAt;
    /**
     * Whether the picture-in-picture action currently shows Pause. buildPipParams reads it, and
     * updatePlayPauseIcon rebuilds the parameters only when it flips.
     */
    public boolean pipPlaying;
    public PlaybackSeekBar seekBarView;
    public long loadStartedAt;
    public a0.PipToggleReceiver pipReceiver;
    public ProgressBarView miniProgress;
    /** 0 while playback is healthy, otherwise the failure reason code. */
    public int failureReason;
    public ProgressRing2 countdownRing;
    /**
     * elapsedRealtime of the last save. An unforced save of the same episode with only new
     * position values waits until 12 s after it.
     */
    public long lastSaveAt;
    public OverlayBadgeView skipBackOverlay;
    /**
     * Set by resolveEpisode when forced to refresh. onSourceFailure shows reason 3 instead of
     * refreshing again when another reason-2 failure comes within 60 s of it.
     */
    public long lastRefreshAt;
    public OverlayBadgeView skipForwardOverlay;
    public long lastGestureAt;
    public SlidingPanel sheet;
    /**
     * Last known position in ms. It is kept while the player is on another item, and saveProgress
     * clamps it to durationMs when that is positive.
     */
    public int positionMs;
    public ImageLoader posterLoader;
    /**
     * Last known duration in ms, 0 when unknown. saveProgress only replaces it with a positive
     * player value.
     */
    public int durationMs;
    public ValueAnimator slideAnimator;
    /**
     * Quick retries used by retryConnection while the player still holds this episode; at most 2
     * before it falls through to source retries.
     */
    public int playerRetries;
    /**
     * Source retries used by retryConnection and onSourceFailure; at most 2 before showError.
     */
    public int sourceRetries;
    public boolean controlsVisible;
    /**
     * Compared against 3 by onNetworkChanged, showError and resumeIfNeeded to stop scheduling
     * network retries.
     */
    public int networkRetries;
    public boolean playIconShowsPause;
    /**
     * Index of the next entry in stream.tags that tryFallback will try. resetRetryState and
     * retryPlayback reset it to 0.
     */
    public int fallbackIndex;
    public boolean speedBoostActive;
    public FullscreenDialog dialog;
    public boolean nextCardDismissed;
    public SwipeLayout gestureView;
    public boolean fullscreen;
    public boolean savedCompleted;
    public FrameLayout rootLayout;
    public boolean slideInProgress;
    /**
     * Last value applied to the dialog window flag, so updateKeepScreenOn only touches the window
     * when the decision changes.
     */
    public boolean keepScreenOn;
    public FrameLayout slidingLayer;
    public boolean nextCardShown;
    /**
     * Set when the network being played on is lost. isNetworkDown then reports down without
     * querying the system.
     */
    public boolean networkLost;
    public FrameLayout controlsLayer;
    public boolean networkValidated;
    public FrameLayout statusLayer;
    /**
     * Read by retryPlayback to ask for a forced refresh. retryConnection sets it; onSourceFailure,
     * playEpisode and resetRetryState clear it.
     */
    public boolean refreshOnRetry;
    public FrameLayout endOverlay;
    /**
     * Side of the previous double tap, -1 for left and 1 for right. It works with skipCount and
     * lastSkipTapAt to add up quick taps.
     */
    public int lastSkipDirection;
    public boolean userPaused;
    public FrameLayout suggestionsLayer;
    public int skipCount;
    public boolean released;
    public LinearLayout topBar;
    public int insetLeft;
    public boolean autoPlay;
    public LinearLayout bottomBar;
    public int insetTop;
    public boolean completed;
    public LinearLayout centerControls;
    public int insetRight;
    public boolean ended;
    public LinearLayout nextCard;
    public int insetBottom;
    public boolean screenLocked;
    public LinearLayout previewLayer;
    /**
     * Video width over height, 0 until known. updateResizeMode, setFullscreen's button visibility
     * and buildPipParams read it.
     */
    public float videoAspectRatio;
    public boolean muted;
    public LinearLayout lockOverlay;
    public long lastSkipTapAt;
    /**
     * When true, applyTrackParameters adds the 720 and 1280 (or 960 with data saver) caps;
     * resetRetryState turns it off and re-applies the parameters.
     */
    public boolean lowQualityFallback;
    public TextView seriesTitleView;
    public long boostEndedAt;
    public boolean firstFrameRendered;
    public TextView episodeTitleView;
    public app.widget.VideoPlayerView playerView;
    public boolean stallReported;
    public TextView statusTitle;
    public y.w_2 player;
    public TextView statusMessage;
    public HighlightSpec series;
    public TextView timeLabel;
    public ListItem episode;
    public TextView secondaryLabel;
    public ListItem preloadedEpisode;
    /**
     * Caption choice for dubbed series, kept for this session only. captionsOn treats null as off,
     * and setCaptionsEnabled writes here instead of the stored preference.
     */
    public Boolean captionsOverride;
    /** Media id of the last stalled load and when it stalled, written by PlayerEventListener. */
    public String forcedQuality;
    public long lastStallTime;
    /** Set once the end-of-episode prefetch ran for the current episode (UpdateTask). */
    public boolean resumePending;
    /**
     * Main-looper handler used for the controller's timed tasks. Removing a task by instance
     * before posting it keeps at most one copy queued.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Episodes of the series in order. indexOfEpisode matches by identity or equal subtitle id,
     * and switchEpisode, episodeAtOffset and the picker index into it.
     */
    public final ArrayList episodes = new ArrayList<>();
    /**
     * Poster url last given to the loader; updatePoster reloads only when it differs.
     */
    public String lastPosterUrl = "";
    /**
     * Orientation requested before fullscreen was entered, restored on exit; -1 until the first
     * entry.
     */
    public int savedOrientation = -1;
    public String streamUrl = "";
    public String streamMimeType = "";
    public String preloadMimeType = "";
    public String preloadUrl = "";
    public String lastErrorDetail = "";
    /**
     * Stays -1 until measured; loadStream and restartEpisode reset it.
     */
    public long firstFrameLatency = -1L;
    /**
     * -1 until the first save, so the first write always differs from these markers.
     */
    public int savedPosition = -1;
    public int savedDuration = -1;
    public ArrayList suggestions = new ArrayList<>();
    /**
     * Image views with a poster load in flight. recyclePosters clears each through the loader
     * before the views are dropped.
     */
    public final ArrayList posterViews = new ArrayList<>();
    public String seriesKey = "";
    /**
     * Size and insets string from computeViewportKey, recorded each time buildSuggestions lays out
     * the cards.
     */
    public String viewportKey = "";
    /**
     * These tasks are created once and reused, so handler.removeCallbacks can find and cancel the
     * exact instance later.
     */
    public final UpdateTask progressTicker = new UpdateTask(this, 1);
    /**
     * Posted by showError after 30 s, by onNetworkChanged after 2 s and by resumeIfNeeded after
     * 500 ms; each post first removes the queued copy.
     */
    public final ControllerTask retryRunnable = new ControllerTask(this, 4);
    public final ControllerTask suggestionTimeout = new ControllerTask(this, 5);
    public final ControllerTask hideControlsRunnable = new ControllerTask(this, 6);
    public final UpdateTask progressUpdater = new UpdateTask(this, 0);
    public final ControllerTask hideLockRunnable = new ControllerTask(this, 7);
    public final ControllerTask hideToastRunnable = new ControllerTask(this, 8);
    public final Activity activity;
    public final EntertainmentProgressStore progressStore;
    /**
     * Run at the end of release, and only when a dialog had been open.
     */
    public final ActionRunnable onClose;
    public final SharedPreferences prefs;
    public float playbackSpeed;
    public boolean autoNext;
    public boolean dataSaver;
    public boolean captionsEnabled;
    public float captionScale;
    /**
     * Index into fitModes(): 0 Automatic, 1 Fit, 2 Fill, 3 Zoom. updateResizeMode maps it to a
     * view resize mode.
     */
    public int fitMode;

    public PlayerController(MainActivity activity, EntertainmentProgressStore progressStore, ActionRunnable onClose) {
        this.activity = activity;
        this.progressStore = progressStore;
        this.onClose = onClose;
        // Hands the application context to UrlGuard's static field before any url check runs.
        if (activity != null) {
            UrlGuard.appContext = activity.getApplicationContext();
        }
        prefs = activity.getSharedPreferences("entertainment_player_settings", 0);
        playbackSpeed = prefs.getFloat("speed", 1.0F);
        // NaN, infinity or a value outside 0.5–2.0 falls back to normal speed; a stored 3.0
        // becomes 1.0.
        if (!Float.isFinite(playbackSpeed) || playbackSpeed < 0.5F || playbackSpeed > 2.0F) {
            playbackSpeed = 1.0F;
        }
        // Auto-next and captions default to on, data saver to off, when nothing is stored.
        autoNext = prefs.getBoolean("autoNext", true);
        dataSaver = prefs.getBoolean("dataSaver", false);
        captionsEnabled = prefs.getBoolean("captions", true);
        captionScale = prefs.getFloat("captionSize", 1.0F);
        // Same guard as for speed: a stored caption size of 0.3 becomes 1.0.
        if (!Float.isFinite(captionScale) || captionScale < 0.5F || captionScale > 2.0F) {
            captionScale = 1.0F;
        }
        // Older builds stored a resize mode; map it onto the fit choices.
        int legacyResize = prefs.getInt("resize", 0);
        // The legacy value matters only when no fit is stored: resize 3 maps to Fill (2), 4 to
        // Zoom (3), and anything else to Automatic (0).
        int savedFit = prefs.getInt("fit", legacyResize == 3 ? 2 : legacyResize == 4 ? 3 : 0);
        fitMode = savedFit;
        // A stored fit outside 0–3, for example 7, falls through to Automatic.
        if (savedFit >= 0 && savedFit <= 3) {
            return;
        }
        fitMode = 0;
    }

    /**
     * Builds the label for an episode. A positive sortOrder gives "Episode N", otherwise the title
     * if present, otherwise the bare word, in French unless TunnelHelper.useEnglish is set. A null
     * episode gives an empty string.
     */
    public static String episodeLabel(ListItem episode) {
        if (episode == null) {
            return "";
        }
        if (episode.sortOrder > 0) {
            return new StringBuilder().append(TunnelHelper.useEnglish ? "Episode " : "\u00c9pisode ")
                    .append(episode.sortOrder).toString();
        }
        String title = episode.title;
        if (title != null && !title.isEmpty()) {
            return episode.title;
        }
        if (TunnelHelper.useEnglish) {
            return "Episode";
        }
        return "\u00c9pisode";
    }

    /**
     * Labels of the four fit choices in fitMode order, so fitModes()[fitMode] names the current
     * one; "Zoom" is the same in both languages.
     */
    public static String[] fitModes() {
        return new String[]{TunnelHelper.useEnglish ? "Automatic" : "Automatique", TunnelHelper.useEnglish ? "Fit" : "Ajuster",
                TunnelHelper.useEnglish ? "Fill" : "Remplir", "Zoom"};
    }

    /**
     * True only while updatedAt lies more than 30 s beyond the current elapsedRealtime. A stream
     * whose updatedAt is 20 s ahead already counts as stale, and the callers then resolve it again
     * instead of reloading.
     */
    public static boolean isStreamFresh(EditableItem stream) {
        return stream.updatedAt > SystemClock.elapsedRealtime() + 30000L;
    }

    /**
     * Reduces a url to its host for log lines, so only the host reaches the log. Null, empty,
     * unparsable or hostless input gives "-".
     */
    public static String hostForDebug(String value) {
        String host;
        try {
            if (value != null && !value.isEmpty()) {
                host = Uri.parse(value).getHost();
            } else {
                host = null;
            }
        } catch (RuntimeException ignored) {
            return "-";
        }
        if (host == null) {
            return "-";
        }
        return host;
    }

    /**
     * Whole values drop the decimal: 2.0 gives "2×". 1.25 gives "1.25×" in English and "1,25×" in
     * French, where the decimal point becomes a comma.
     */
    public static String formatSpeed(float value) {
        String text;
        if (value == Math.round(value)) {
            text = String.valueOf(Math.round(value));
        } else {
            text = String.valueOf(value);
        }
        String french = text.replace('.', ',');
        return new StringBuilder().append(!TunnelHelper.useEnglish ? french : text).append("\u00d7").toString();
    }

    /**
     * Seeks 10 s back or forward when the gesture view is double-tapped on its left or right half.
     * This only happens while this episode is the player's current item, with no failure, end
     * screen or status layer, and while E() is not 1. It also drives the badge animation, the
     * accessibility announcement and the progress refresh.
     */
    public static void handleDoubleTap(PlayerController controller, float touchX, float touchY) {
        y.w_2 current = controller.player;
        if (current != null && controller.isCurrentEpisodePlaying() && controller.failureReason == 0 && !controller.ended
                && !controller.isStatusShowing()) {
            if (current.E() != 1) {
                View gesture = controller.gestureView;
                int direction;
                // A tap left of the gesture view's horizontal midpoint skips back; any other tap,
                // or a missing view, skips forward.
                if (gesture != null && touchX < gesture.getWidth() / 2.0F) {
                    direction = -1;
                } else {
                    direction = 1;
                }
                long now = SystemClock.uptimeMillis();
                // A tap on the same side less than 900 ms after the previous one increments
                // skipCount; otherwise the count restarts at 1. Three quick right taps label +10
                // s, +20 s, +30 s, and each tap seeks another 10 s from the position at that
                // moment.
                controller.skipCount = direction == controller.lastSkipDirection && now - controller.lastSkipTapAt < 900L
                        ? 1 + controller.skipCount : 1;
                controller.lastSkipDirection = direction;
                controller.lastSkipTapAt = now;
                long duration = current.B();
                // Target is the current position plus or minus 10000 ms.
                long target = direction * 10000L + current.w();
                // With a positive duration the target is capped 300 ms before the end; otherwise
                // only the lower bound of 0 applies. Duration 60000 and target 65000 seek to
                // 59700; a target of -4000 seeks to 0.
                current.i(5, Math.max(0L,
                        duration != -9223372036854775807L && duration > 0L ? Math.min(target, Math.max(0L, duration - 300L)) : target));
                // Picks the badge for this side. The other badge is hidden at once, so a switch of
                // sides never leaves both visible.
                OverlayBadgeView overlay;
                if (direction < 0) {
                    overlay = controller.skipBackOverlay;
                } else {
                    overlay = controller.skipForwardOverlay;
                }
                (direction < 0 ? controller.skipForwardOverlay : controller.skipBackOverlay).setVisibility(View.GONE);
                String label = new StringBuilder().append(direction < 0 ? "\u2212" : "+").append(controller.skipCount * 10)
                        .append(" s").toString();
                // The badge draws its label at the touch point.
                overlay.centerX = touchX;
                overlay.centerY = touchY;
                overlay.label = label;
                // Restarts the badge: its pending hide and running fade are cancelled and it is
                // made fully opaque. A previous animator is cancelled, a new 450 ms decelerating
                // animation runs, and the hide is posted again 650 ms out.
                Runnable hide = overlay.updateListener;
                overlay.removeCallbacks(hide);
                overlay.animate().cancel();
                overlay.setAlpha(1.0F);
                overlay.setVisibility(View.VISIBLE);
                ValueAnimator previous = overlay.animator;
                if (previous != null) {
                    previous.cancel();
                }
                (overlay.animator = ValueAnimator.ofFloat(0.0F, 1.0F).setDuration(450L))
                        .setInterpolator(new DecelerateInterpolator());
                overlay.animator.addUpdateListener(new b2.HaloScaleListener(overlay, 2));
                overlay.animator.start();
                overlay.postDelayed(hide, 650L);
                // Announces the accumulated amount, for example "Forward 30 seconds" after three
                // quick taps.
                overlay.announceForAccessibility(new StringBuilder()
                        .append(direction < 0 ? TunnelHelper.useEnglish ? "Back " : "Recul de "
                                : TunnelHelper.useEnglish ? "Forward " : "Avance de ")
                        .append(controller.skipCount * 10).append(TunnelHelper.useEnglish ? " seconds" : " secondes").toString());
                // Redraws the seek bar and time label with the new position right away instead of
                // waiting for the next tick.
                controller.updateProgressUi();
            }
        }
    }

    /**
     * Returns the media id of the given timeline window. An index outside 0 to o()-1, or any
     * runtime exception while reading the window, gives null.
     */
    public static String mediaIdAt(r.z0_2 timeline, int index) {
        try {
            if (index >= 0 && index < timeline.o()) {
                return timeline.m(index, new r.y0_2(), 0L).c.a;
            }
        } catch (RuntimeException ignored) {}
        return null;
    }

    /**
     * Turns one network callback into currentNetwork, networkLost and networkValidated. It posts
     * the retry task 2 s out when a network returns or newly validates while playback failed with
     * reason 1 and fewer than 3 network retries were used. Only the flags matching this call are
     * read: lost first, then available, else a capability update.
     */
    public static void onNetworkChanged(PlayerController controller, Network network, boolean available, boolean lost,
            boolean validated) {
        ControllerTask retry = controller.retryRunnable;
        Handler mainHandler = controller.handler;
        boolean shouldRetry = false;
        // A loss only counts for the network being played on; losing any other network changes
        // nothing.
        if (lost) {
            if (network.equals(controller.currentNetwork)) {
                controller.networkLost = true;
                controller.networkValidated = false;
            }
        } else if (available) {
            Network previous;
            // A repeated available callback for the same network without a loss in between does
            // not retry. A different network, or the same one after a loss, does.
            if (!controller.networkLost && (previous = controller.currentNetwork) != null && network.equals(previous)) {
                shouldRetry = false;
            } else {
                shouldRetry = true;
            }
            // Switching networks drops validation until a capability callback confirms the new
            // one.
            if (!network.equals(controller.currentNetwork)) {
                controller.networkValidated = false;
            }
            controller.currentNetwork = network;
            controller.networkLost = false;
        } else {
            // A capability update for another network adopts it as current with validation reset.
            // A false-to-true change of validated then triggers the retry.
            if (!network.equals(controller.currentNetwork)) {
                controller.currentNetwork = network;
                controller.networkLost = false;
                controller.networkValidated = false;
            }
            if (validated && !controller.networkValidated) {
                shouldRetry = true;
            }
            controller.networkValidated = validated;
        }
        if (shouldRetry && controller.isPlayerActive() && !controller.released && controller.failureReason == 1
                && controller.networkRetries < 3) {
            // Removing before posting leaves only one retry queued, restarting its 2 s delay.
            mainHandler.removeCallbacks(retry);
            mainHandler.postDelayed(retry, 2000L);
        }
    }

    /**
     * Builds one media source from a url, a mime type and a media id. Its media item carries an
     * optional subtitle track taken from the stream, and its data-source factory gets the stream's
     * extras as headers plus the set of extra urls. A null url gives no local configuration; a
     * null media id throws NullPointerException.
     */
    public static i0.a_2 buildMediaSource(EditableItem stream, String url, String mimeType, String mediaId) {
        r.v_2 clipping = new r.v_2();
        new r.h1_2();
        List streamKeys = Collections.EMPTY_LIST;
        ImmutableList subtitles = ImmutableList.of();
        r.y_2 liveConfig = new r.y_2();
        r.b0_2 metadata = r.b0_2.a;
        Uri uri;
        if (url == null) {
            uri = null;
        } else {
            uri = Uri.parse(url);
        }
        Objects.requireNonNull(mediaId);
        // An empty mime type is passed on as null rather than as "".
        String mime = !mimeType.isEmpty() ? mimeType : null;
        ArrayList allowedUrls = new ArrayList<>();
        String subtitleUrl = stream.source;
        String subtitleMime = "";
        if (subtitleUrl == null) {
            subtitleUrl = "";
        }
        String format = stream.group;
        String subtitleFormat;
        if (format == null) {
            subtitleFormat = "";
        } else {
            subtitleFormat = format.trim().toLowerCase(Locale.ROOT);
        }
        // Subtitle mime type: format "srt" gives subrip, and "vtt" or "webvtt" give text/vtt,
        // after trimming and lower-casing. With no format, the url path's extension decides, so
        // ".../ep1.SRT" gives subrip. Any other format leaves the type empty, and no subtitle
        // track is added.
        if (!subtitleFormat.equals("srt")) {
            if (!subtitleFormat.equals("vtt") && !subtitleFormat.equals("webvtt")) {
                if (subtitleFormat.isEmpty() && !subtitleUrl.isEmpty()) {
                    String subtitlePath;
                    try {
                        String path = Uri.parse(subtitleUrl).getPath();
                        if (path != null) {
                            subtitlePath = path.toLowerCase(Locale.ROOT);
                        } else {
                            subtitlePath = "";
                        }
                    } catch (RuntimeException ignored) {
                        subtitlePath = "";
                    }
                    if (subtitlePath.endsWith(".srt")) {
                        subtitleMime = "application/x-subrip";
                    } else if (subtitlePath.endsWith(".vtt")) {
                        subtitleMime = "text/vtt";
                    }
                }
            } else {
                subtitleMime = "text/vtt";
            }
        } else {
            subtitleMime = "application/x-subrip";
        }
        // The track is added only with a non-empty url, a known type and a url UrlGuard allows. It
        // is tagged "fr", and its url joins allowedUrls.
        if (!subtitleUrl.isEmpty() && !subtitleMime.isEmpty() && UrlGuard.isAllowedUrl(subtitleUrl)) {
            Uri subtitleUri = Uri.parse(subtitleUrl);
            r.d0_2 subtitleBuilder = new r.d0_2();
            subtitleBuilder.b = subtitleUri;
            subtitleBuilder.c = r.l0_2.n(subtitleMime);
            subtitleBuilder.d = "fr";
            subtitleBuilder.a = 1;
            subtitles = ImmutableList.copyOf(Collections.singletonList(new r.e0_2(subtitleBuilder)));
            allowedUrls.add(subtitleUrl);
        }
        // Stream extras become request headers; HeaderUtils decides the exact mapping.
        Map headers = HeaderUtils.toMap(stream.extras);
        HashSet urlSet = new HashSet<>();
        int size = allowedUrls.size();
        int index = 0;
        // Copies the non-empty urls into a set, dropping duplicates, and the set is passed on
        // unmodifiable.
        while (index < size) {
            Object item = allowedUrls.get(index);
            index++;
            String allowed = (String) item;
            if (allowed != null && !allowed.isEmpty()) {
                urlSet.add(allowed);
            }
        }
        Set extraUrls = Collections.unmodifiableSet(urlSet);
        w.g_2 dataSourceFactory = new app.core.support.DispatchingCallback(headers, extraUrls, 7);
        r0.l_2 extractors = new r0.l_2();
        i0.q_2 sourceFactory = new i0.q_2(dataSourceFactory, extractors);
        sourceFactory.i(extractorFactory);
        sourceFactory.h(new a0.k0_2(28));
        // The same factory is configured for every source with the shared extractorFactory and a
        // fixed a0.k0_2(28) argument.
        r.a0_2 localConfig = uri != null ? new r.a0_2(uri, mime, null, streamKeys, subtitles, -9223372036854775807L) : null;
        return sourceFactory.e(new r.f0_2(mediaId, new r.x_2(clipping), localConfig, new r.z_2(liveConfig), r.i0_2.C, metadata));
    }

    /**
     * Handles a failed stream fetch. Reason 1 retries up to twice, after 1.5 s then 3 s, showing a
     * reconnecting status, before showError. Reason 2 forces a fresh resolve, unless one already
     * happened within 60 s, in which case reason 3 is shown. Any other reason goes straight to
     * showError.
     */
    public static void onSourceFailure(PlayerController controller, int reason) {
        controller.activeRequest = null;
        controller.refreshOnRetry = false;
        // Reason 0 would read as healthy in failureReason, so it is treated as a reason 1 failure.
        if (reason == 0) {
            reason = 1;
        }
        Log.w("GenyPlay", "Source failure ".concat(c0.FailureReasons.name(reason)));
        if (reason == 1) {
            int retries = controller.sourceRetries;
            if (retries < 2) {
                controller.sourceRetries = retries + 1;
                controller.showStatus(true, TunnelHelper.useEnglish ? "Reconnecting\u2026" : "Reconnexion en cours\u2026",
                        TunnelHelper.useEnglish ? "Your position is saved." : "Votre position est conserv\u00e9e.", false);
                // The first retry waits 1.5 s and the second 3 s. The delay goes through
                // postDelayedAction, so a newer load or cancelPendingLoads drops it.
                controller.postDelayedAction(controller.sourceRetries == 1 ? 1500L : 3000L,
                        new ControllerTask(controller, 13));
                return;
            }
            controller.showError(reason);
            return;
        }
        if (reason == 2) {
            long now = SystemClock.elapsedRealtime();
            long lastRefresh = controller.lastRefreshAt;
            // For example, a refresh 40 s earlier means the freshly fetched stream failed again,
            // and the episode is reported unavailable instead of looping.
            if (lastRefresh != 0L && now - lastRefresh < 60000L) {
                controller.showError(3);
                return;
            }
            controller.resolveEpisode(true);
            return;
        }
        controller.showError(reason);
    }

    /**
     * Chooses a mime type, the url path winning over the given type. A path ending in .m3u8 gives
     * the playlist type, and .mp4 or .m4v give video/mp4. An exact playlist or mp4 type is kept,
     * and a type containing "mpegurl" in any case becomes the playlist type. A path containing
     * .m3u8, or one fixed host path in the url, also gives the playlist type, a path containing
     * .mp4 gives video/mp4, and anything else gives "".
     */
    public static String guessMimeType(String url, String mimeType) {
        String path;
        try {
            // Only the path is inspected, so "a.m3u8?x=1" still ends in .m3u8 while a query alone
            // never matches.
            String rawPath = Uri.parse(url).getPath();
            if (rawPath != null) {
                path = rawPath.toLowerCase(Locale.ROOT);
            } else {
                path = "";
            }
        } catch (RuntimeException ignored) {
            path = "";
        }
        if (path.endsWith(".m3u8")) {
            return "application/x-mpegURL";
        }
        if (!path.endsWith(".mp4") && !path.endsWith(".m4v")) {
            if (mimeType == null) {
                mimeType = "";
            }
            if (!"application/x-mpegURL".equals(mimeType) && !"video/mp4".equals(mimeType)) {
                Locale locale = Locale.ROOT;
                if (mimeType.toLowerCase(locale).contains("mpegurl")) {
                    return "application/x-mpegURL";
                }
                if (!path.contains(".m3u8")
                        && (url == null || !url.toLowerCase(locale).contains("goodshort.goodbos.online/hls/"))) {
                    // For example "/play/index.m3u8/seg" is a playlist, "/file.mp4/x" is mp4, and
                    // "/video" with type "text/plain" gives "".
                    return path.contains(".mp4") ? "video/mp4" : "";
                }
                return "application/x-mpegURL";
            }
            return mimeType;
        }
        return "video/mp4";
    }

    /**
     * Ends a vertical swipe. A negative (upward) offset aims at the next episode and a positive
     * one at the previous. A commit of at least 72 dp, or of at least 24 dp with a fling in the
     * same direction faster than six times the system minimum fling velocity, slides the layer one
     * full height away over 200 ms and hands the switch to a DeferredTask. Otherwise the layer
     * returns to rest over 220 ms.
     */
    public static void finishSwipe(PlayerController controller, float offset, float velocity, boolean commit) {
        if (controller.slidingLayer != null) {
            View gesture = controller.gestureView;
            if (gesture != null) {
                int direction;
                if (offset < 0.0F) {
                    direction = 1;
                } else {
                    direction = -1;
                }
                float height = gesture.getHeight();
                // At density 2, far enough is 144 px and a fling needs at least 48 px of travel.
                boolean farEnough = Math.abs(offset) >= controller.dp(72);
                boolean flung = Math.abs(offset) >= controller.dp(24)
                        && Math.abs(velocity) > ViewConfiguration.get(controller.activity).getScaledMinimumFlingVelocity() * 6
                        && Math.signum(velocity) == Math.signum(offset);
                // The slide commits only when a neighbour exists, the screen is unlocked and the
                // controller is not released; slideInProgress then blocks the next-episode card.
                if (commit && (farEnough || flung) && controller.episodeAtOffset(direction) != null && !controller.screenLocked
                        && !controller.released) {
                    controller.slideInProgress = true;
                    controller.animateSlide(direction > 0 ? -height : height, direction, 200L,
                            new app.compat.DeferredTask(direction, 2, controller));
                    return;
                }
                // Only a far swipe, not a short fling, explains a missing neighbour with a first-
                // or last-episode toast.
                if (commit && farEnough && controller.episodeAtOffset(direction) == null && !controller.screenLocked) {
                    controller.showToast(direction > 0
                            ? TunnelHelper.useEnglish ? "This is the last episode" : "C\u2019est le dernier \u00e9pisode"
                            : TunnelHelper.useEnglish ? "This is the first episode" : "C\u2019est le premier \u00e9pisode");
                }
                controller.animateSlide(0.0F, direction, 220L, null);
            }
        }
    }

    /**
     * Narrows a long ms value to int: zero or negative gives 0 and values over Integer.MAX_VALUE
     * are capped, so 3000000000 gives 2147483647.
     */
    public static int clampToInt(long value) {
        if (value <= 0L) {
            return 0;
        }
        return (int) Math.min(value, 2147483647L);
    }

    /**
     * True while the end overlay or the suggestions layer is visible. hideControls and
     * scheduleHideControls use it to keep controls on screen then.
     */
    public final boolean isOverlayShowing() {
        View overlay = endOverlay;
        return overlay != null && overlay.getVisibility() == View.VISIBLE || isSuggestionsShowing();
    }

    /**
     * Writes the current episode's position, duration and completed flag to the progress store,
     * building the record with buildRecord. It first takes position and duration from the player
     * if it holds this episode. An episode is skipped while it has no saved id, position 0, no
     * completion and no frame shown. Unforced saves of an unchanged episode are limited to one per
     * 12 s. Identical values are never written again, even when forced.
     */
    public final void saveProgress(boolean force) {
        y.w_2 current = player;
        if (current != null && isCurrentEpisodePlaying()) {
            // Player values are used only when it holds this episode; otherwise they would belong
            // to another playlist item.
            positionMs = clampToInt(current.w());
            int playerDuration = clampToInt(current.B());
            // A zero or unknown player duration keeps the last known one.
            if (playerDuration > 0) {
                durationMs = playerDuration;
            }
        }
        int knownDuration = durationMs;
        if (knownDuration > 0) {
            // A position past the end is cut to the duration, so position 61000 with duration
            // 60000 is saved as 60000.
            positionMs = Math.min(positionMs, knownDuration);
        }
        if (series != null) {
            ListItem playing = this.episode;
            // Worth saving when this episode was saved before, has a position, is completed, or
            // has shown a frame while current.
            if (playing != null && (playing.subtitle.equals(savedEpisodeId) || positionMs > 0 || this.completed
                    || firstFrameRendered && isCurrentEpisodePlaying())) {
                // changed is true for a different episode than the last save or for a flipped
                // completed flag; such saves skip the 12 s limit.
                boolean changed = !(this.episode.subtitle.equals(savedEpisodeId) && this.completed == savedCompleted);
                if (changed || positionMs != savedPosition || durationMs != this.savedDuration) {
                    long now = SystemClock.elapsedRealtime();
                    if (force || changed || now - lastSaveAt >= 12000L) {
                        EntertainmentProgressStore store = this.progressStore;
                        HighlightSpec currentSeries = series;
                        ListItem currentEpisode = this.episode;
                        int position = positionMs;
                        int duration = durationMs;
                        boolean done = this.completed;
                        // Build, insert and trim happen under the store's lock, so another saver
                        // cannot interleave with the size check.
                        synchronized (store) {
                            if (!store.closed && currentSeries != null && currentEpisode != null) {
                                // buildRecord also receives the record already stored under the
                                // series url.
                                PosterImage entry = EntertainmentProgressStore.buildRecord(currentSeries, currentEpisode, position,
                                        duration, done, System.currentTimeMillis(),
                                        (PosterImage) store.recordsByKey.get(currentSeries.url));
                                // Records that fail isValid are neither stored nor scheduled for
                                // flushing.
                                if (EntertainmentProgressStore.isValid(entry)) {
                                    store.recordsByKey.put(entry.seriesPageUrl, entry);
                                    int size = store.recordsByKey.size();
                                    int limit = 1000;
                                    // Keep only the most recent entries.
                                    if (size > 1000) {
                                        // Entries from index 1000 on, in sortedList's order, are
                                        // removed; 1003 records drop the last 3.
                                        ArrayList ordered = EntertainmentProgressStore.sortedList(store.recordsByKey.values());
                                        for (; limit < ordered.size(); limit++) {
                                            store.recordsByKey.remove(((PosterImage) ordered.get(limit)).seriesPageUrl);
                                        }
                                    }
                                    store.dirty = true;
                                    // Only one flush is queued at a time. While pending holds a
                                    // scheduled task, later saves only mark the store dirty and
                                    // ride on that task 3 s later. A rejected schedule leaves
                                    // dirty set with nothing queued.
                                    app.compat.DebouncedSaver scheduler = store.saver;
                                    synchronized (scheduler) {
                                        if (scheduler.pending == null) {
                                            try {
                                                scheduler.pending = ((ScheduledThreadPoolExecutor) scheduler.executor)
                                                        .schedule(new a0.f_2(21, scheduler), 3000L, TimeUnit.MILLISECONDS);
                                            } catch (RejectedExecutionException ignored) {}
                                        }
                                    }
                                }
                            }
                        }
                        // The saved markers advance even when the store was closed or the record
                        // invalid, so the same values are not tried again.
                        lastSaveAt = now;
                        savedEpisodeId = this.episode.subtitle;
                        savedPosition = positionMs;
                        this.savedDuration = durationMs;
                        savedCompleted = this.completed;
                        return;
                    }
                }
            }
        }
    }

    /**
     * True when the player's current timeline window carries the episode's subtitle as its media
     * id. No player, no episode or an empty timeline gives false. Position and duration reads in
     * this class check it first, because the playlist can also hold the preloaded next item.
     */
    public final boolean isCurrentEpisodePlaying() {
        y.w_2 current = player;
        if (current != null && episode != null) {
            r.z0_2 timeline = current.y();
            r.f0_2 item;
            if (timeline.p()) {
                item = null;
            } else {
                item = timeline.m(current.u(), (r.y0_2) current.a, 0L).c;
            }
            if (item != null && episode.subtitle.equals(item.a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the single delayed action. The runnable is wrapped in a ConditionalRunnable with
     * the current loadGeneration and a one-slot holder that is filled with the wrapper afterwards.
     * The holder is how the wrapper gets a reference to itself, which its own constructor call
     * could not pass.
     */
    public final void postDelayedAction(long delayMs, Runnable runnable) {
        cancelPendingAction();
        long generation = loadGeneration;
        Runnable[] holder = new Runnable[1];
        ConditionalRunnable action = new ConditionalRunnable(this, holder, generation, runnable);
        holder[0] = action;
        pendingAction = action;
        handler.postDelayed(action, delayMs);
        // A pending action counts as loading for the keep-screen-on decision, so the flag is
        // re-evaluated here.
        updateKeepScreenOn();
    }

    /**
     * Creates the player on first use and returns it. Data saver sets the buffer sizes, the saved
     * speed and mute apply, track parameters are set, and the listeners and player view are
     * attached. It returns the existing player when there is one, and null when there is none and
     * the dialog is inactive or the controller is released.
     */
    public final y.w_2 createPlayer() {
        if (player == null && isPlayerActive() && !released) {
            HashMap bandwidthOverrides = new HashMap<>();
            bandwidthOverrides.put(z.l_2.c.a, 144179200);
            boolean saver = this.dataSaver;
            // Data saver buffers 10 to 20 s ahead instead of 15 to 30 s.
            int minBufferMs = saver ? 10000 : 15000;
            int maxBufferMs = saver ? 20000 : 30000;
            y.g_2.a(1000, 0, "bufferForPlaybackMs", "0");
            y.g_2.a(2000, 0, "bufferForPlaybackAfterRebufferMs", "0");
            y.g_2.a(minBufferMs, 1000, "minBufferMs", "bufferForPlaybackMs");
            y.g_2.a(minBufferMs, 2000, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
            y.g_2.a(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs");
            y.g_2.a(10000, 0, "backBufferDurationMs", "0");
            m0.e_2 allocator = new m0.e_2();
            y.g_2 loadControl = new y.g_2(allocator, minBufferMs, minBufferMs, maxBufferMs, maxBufferMs, 2000, false, 10000, true,
                    bandwidthOverrides);
            c0.f_2 renderersFactory = new c0.f_2();
            Activity context = this.activity;
            renderersFactory.f = context;
            renderersFactory.g = new e0.b_2(context, 1);
            renderersFactory.e = true;
            y.k_2 builder = new y.k_2(context, renderersFactory);
            s2.a_2.t(!builder.z);
            builder.f = new i0.o_2(1, loadControl);
            s2.a_2.t(!builder.z);
            builder.o = 10000L;
            s2.a_2.t(!builder.z);
            builder.p = 10000L;
            s2.a_2.t(!builder.z);
            builder.z = true;
            y.w_2 created = new y.w_2(builder);
            // Stored before the remaining setup so the listeners added below already find it in
            // the field.
            player = created;
            created.g0();
            boolean enabled = created.L;
            y.d0_2 internal = created.l;
            if (!enabled) {
                created.L = true;
                u.f0_2 internalHandler = internal.k;
                if (!internal.O && internal.m.getThread().isAlive()) {
                    internalHandler.b(13, 1, 0).b();
                }
            }
            r.e_2 audioAttributes = new r.e_2(3);
            created.g0();
            boolean playerReleased = created.j0;
            u.p_2 listeners = created.m;
            if (!playerReleased) {
                if (!Objects.equals(created.c0, audioAttributes)) {
                    created.c0 = audioAttributes;
                    created.R(1, 3, audioAttributes);
                    listeners.c(20, new a0.u0(14, audioAttributes));
                }
                r.e_2 currentAttributes = created.c0;
                u.f0_2 internalHandler = internal.k;
                u.e0_2 message = u.f0_2.d();
                message.a = internalHandler.a.obtainMessage(31, 1, 0, currentAttributes);
                message.b();
                listeners.b();
            }
            created.g0();
            if (!created.j0) {
                created.x.b(true);
            }
            // Applies the saved speed while keeping the current pitch, then volume 0 when muted,
            // else 1.
            float speed = playbackSpeed;
            created.g0();
            r.o0_2 currentParameters = created.p0.o;
            float pitch = currentParameters.b;
            created.V(new r.o0_2(speed, pitch));
            created.Z(muted ? 0.0F : 1.0F);
            y.l_2 seekParameters = new y.l_2(5000000L);
            created.g0();
            if (!created.Q.equals(seekParameters)) {
                created.Q = seekParameters;
                internal.k.c(28, seekParameters).b();
            }
            // Must run after creation because the track parameters depend on captions, data saver
            // and the fallback flag at this moment.
            applyTrackParameters(created);
            // PlaybackListener and PlayerEventListener both receive this controller and the new
            // player, so their callbacks can reach the fields above.
            listeners.a(new PlaybackListener(this, created));
            PlayerEventListener statsListener = new PlayerEventListener(this, created);
            z.f_2 analytics = created.r_3;
            analytics.f.a(statsListener);
            app.widget.VideoPlayerView view = playerView;
            // The view may not exist yet; whatever code builds the view later must attach the
            // player itself.
            if (view != null) {
                view.setPlayer(created);
            }
            return created;
        }
        return player;
    }

    /**
     * Restarts the 3 s auto-hide. It is only queued while controls are shown and g() holds, and
     * not while a status, overlay, open sheet or seek drag needs them. Removing first means any
     * call cancels the previous countdown.
     */
    public final void scheduleHideControls() {
        Handler mainHandler = handler;
        ControllerTask hide = hideControlsRunnable;
        mainHandler.removeCallbacks(hide);
        r.g_2 current = player;
        if (controlsVisible && controlsLayer != null && current != null && current.g() && !isStatusShowing() && !isOverlayShowing()) {
            SlidingPanel panel = sheet;
            if (panel == null || !panel.visible) {
                PlaybackSeekBar bar = seekBarView;
                if (bar == null || !bar.dragging) {
                    mainHandler.postDelayed(hide, 3000L);
                }
            }
        }
    }

    /**
     * Shorter side of the display in pixels, independent of orientation.
     */
    public final int displayMinSize() {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Stops on a failure and shows a retryable status. It saves progress, records the reason,
     * cancels fetches, timers and the preload, and stops the player unless E() is 1. Then it picks
     * the text by reason, unlocks the screen so the message can be acted on, and shows it.
     */
    public final void showError(int reason) {
        if (reason == 0) {
            reason = 1;
        }
        saveProgress(true);
        failureReason = reason;
        cancelPendingLoads();
        dropPreload(false);
        y.w_2 current = player;
        if (current != null && current.E() != 1) {
            current.a0();
        }
        updateKeepScreenOn();
        Log.w("GenyPlay", "Playback stopped: " + c0.FailureReasons.name(reason) + " host=" + hostForDebug(streamUrl));
        String title;
        String message;
        // A reason 1 failure with no usable network promises a resume when the network returns;
        // onNetworkChanged posts that retry.
        if (reason == 1 && isNetworkDown()) {
            title = TunnelHelper.useEnglish ? "Connection lost" : "Connexion interrompue";
            message = TunnelHelper.useEnglish ? "Your position is saved. Playback will resume when the network is back."
                    : "Votre position est conserv\u00e9e. La lecture reprendra au retour du r\u00e9seau.";
        } else if (reason == 1) {
            // With the network up, reason 1 promises a new try in 30 s only while fewer than 3
            // network retries were used; after that it asks the user to try later.
            boolean willRetry = networkRetries < 3;
            title = TunnelHelper.useEnglish ? "Video service unavailable" : "Service vid\u00e9o indisponible";
            message = willRetry
                    ? TunnelHelper.useEnglish
                    ? "The video service is not responding right now. Your position is saved: trying again in 30 seconds."
                    : "Le service vid\u00e9o ne r\u00e9pond pas pour le moment. Votre position est conserv\u00e9e : nouvel essai dans 30 secondes."
                    : TunnelHelper.useEnglish ? "The video service is not responding right now. Try again in a moment."
                    : "Le service vid\u00e9o ne r\u00e9pond pas pour le moment. R\u00e9essayez dans un instant.";
            if (willRetry) {
                handler.postDelayed(retryRunnable, 30000L);
            }
        } else if (reason == 4) {
            title = TunnelHelper.useEnglish ? "Protected episode" : "\u00c9pisode prot\u00e9g\u00e9";
            message = TunnelHelper.useEnglish ? "This episode is protected: it cannot be played in Geny Play."
                    : "Cet \u00e9pisode est prot\u00e9g\u00e9 : lecture impossible dans Geny Play.";
        } else if (reason == 5) {
            title = TunnelHelper.useEnglish ? "Unsupported format" : "Format non pris en charge";
            message = TunnelHelper.useEnglish ? "This video format is not supported by this phone."
                    : "Le format de cette vid\u00e9o n\u2019est pas pris en charge par ce t\u00e9l\u00e9phone.";
        } else {
            title = TunnelHelper.useEnglish ? "Episode unavailable from the source" : "\u00c9pisode indisponible chez la source";
            message = TunnelHelper.useEnglish ? "The source does not provide this episode right now. Try again later or choose another episode."
                    : "La source ne fournit pas cet \u00e9pisode pour le moment. R\u00e9essayez plus tard ou choisissez un autre \u00e9pisode.";
        }
        if (screenLocked) {
            setScreenLocked(false);
        }
        showStatus(false, title, message, true);
    }

    /**
     * Upper-cased, letter-spaced header; from API 28 it is also marked as an accessibility
     * heading.
     */
    public final void addSectionHeader(LinearLayout panel, String text) {
        TextView header = createText(12, -5660232, text.toUpperCase(Locale.ROOT), true);
        header.setLetterSpacing(0.08F);
        header.setPadding(dp(20), dp(16), dp(20), dp(6));
        if (Build.VERSION.SDK_INT >= 28) {
            header.setAccessibilityHeading(true);
        }
        panel.addView(header);
    }

    /**
     * Cancels a running slide, puts the layer back at translation 0 and hides the neighbour
     * preview. slideAnimator is cleared before cancel, so the field no longer points at the
     * stopped animator.
     */
    public final void resetSlide() {
        ValueAnimator running = slideAnimator;
        if (running != null) {
            slideAnimator = null;
            running.cancel();
        }
        slideInProgress = false;
        View layer = slidingLayer;
        if (layer != null) {
            layer.setTranslationY(0.0F);
        }
        View preview = previewLayer;
        if (preview != null) {
            preview.setVisibility(View.GONE);
        }
    }

    /**
     * Starts an episode from scratch at startPosition. It saves the old one, bumps both
     * generations, cancels fetches and the preload, stops the player and removes its items. It
     * then resets the per-episode flags and retry counters, refreshes titles, poster and progress,
     * and resolves the new stream. An id that fails UrlGuard.isAllowedSitePath ends in
     * showError(3) without a fetch.
     */
    public final void playEpisode(ListItem episode, int startPosition) {
        // Runs while the old episode is still assigned, so its final position is stored before the
        // fields change.
        saveProgress(true);
        loadGeneration += 1L;
        episodeGeneration += 1L;
        cancelPendingLoads();
        preloadedEpisode = null;
        preloadedStream = null;
        preloadUrl = "";
        preloadMimeType = "";
        y.w_2 current = player;
        if (current != null) {
            current.a0();
            current.P(0, Integer.MAX_VALUE);
        }
        this.episode = episode;
        stream = null;
        streamMimeType = "";
        streamUrl = "";
        // A negative start becomes 0.
        positionMs = Math.max(0, startPosition);
        durationMs = 0;
        ended = false;
        completed = false;
        failureReason = 0;
        autoPlay = true;
        firstFrameRendered = false;
        stallReported = false;
        lastFailureNote = null;
        cancelSuggestion();
        resetRetryState();
        hideOverlays();
        hideNextCard();
        updateTitles();
        updatePoster();
        updateProgressUi();
        // The second save records the new episode when startPosition is positive. With 0 the guard
        // in saveProgress skips it until playback produces a position or a frame.
        saveProgress(true);
        if (episode != null && UrlGuard.isAllowedSitePath(episode.subtitle)) {
            if (!released) {
                resolveEpisode(false);
            }
            return;
        }
        refreshOnRetry = false;
        showError(3);
    }

    /**
     * The text doubles as the content description, so the button is announced with its label.
     */
    public final void setButton(Button button, String text, int iconResId, View.OnClickListener listener) {
        button.setText(text);
        button.setContentDescription(text);
        setButtonIcon(button, iconResId);
        button.setOnClickListener(listener);
    }

    /**
     * Sizes the subtitle view as a band of its parent and sets the cue padding inside it. The
     * bottom fraction is 0.24 with controls visible and 0.08 without. The band is parent height ×
     * (0.3 + fraction), and the padding fraction is fraction ÷ (0.3 + fraction). With a 1000 px
     * parent and controls, the band is 540 px and the padding is 0.24/0.54 ≈ 0.444 of it, about
     * 240 px.
     */
    public final void updateSubtitleLayout() {
        app.widget.VideoPlayerView view = playerView;
        View subtitleView;
        if (view == null) {
            subtitleView = null;
        } else {
            subtitleView = view.getSubtitleView();
        }
        if (subtitleView != null && subtitleView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            int height = ((View) subtitleView.getParent()).getHeight();
            // Before the first layout the parent height is 0 and nothing changes; a later call
            // must redo it.
            if (height > 0) {
                // Lift the captions above the controls while they are visible.
                float bottomFraction;
                if (controlsVisible) {
                    bottomFraction = 0.24F;
                } else {
                    bottomFraction = 0.08F;
                }
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) subtitleView.getLayoutParams();
                float areaFraction = 0.3F + bottomFraction;
                int areaHeight = Math.round(height * areaFraction);
                // Layout params are only set again when height or gravity differ, avoiding a
                // layout pass on every call.
                if (layoutParams.height != areaHeight || layoutParams.gravity != 80) {
                    layoutParams.height = areaHeight;
                    layoutParams.gravity = 80;
                    subtitleView.setLayoutParams(layoutParams);
                }
                playerView.getSubtitleView().setBottomPaddingFraction(bottomFraction / areaFraction);
            }
        }
    }

    /**
     * A negative id removes any icon. Otherwise an 18 dp icon tinted with the button's current
     * text color is placed at the start, 8 dp from the text.
     */
    public final void setButtonIcon(Button button, int iconResId) {
        if (iconResId < 0) {
            button.setCompoundDrawablesRelative(null, null, null, null);
            return;
        }
        Drawable icon = new IconDrawable(iconResId, button.getCurrentTextColor());
        icon.setBounds(0, 0, dp(18), dp(18));
        button.setCompoundDrawablesRelative(icon, null, null, null);
        button.setCompoundDrawablePadding(dp(8));
    }

    /**
     * Toggles fullscreen. Entering saves the requested orientation and requests 6, and leaving
     * restores the saved value; a runtime error there is ignored. The button icon and description
     * flip, and any open sheet closes.
     */
    public final void setFullscreen(boolean enabled) {
        if (enabled != this.fullscreen) {
            this.fullscreen = enabled;
            try {
                if (enabled) {
                    savedOrientation = activity.getRequestedOrientation();
                    activity.setRequestedOrientation(6);
                } else {
                    activity.setRequestedOrientation(savedOrientation);
                }
            } catch (RuntimeException ignored) {}
            ImageView button = fullscreenButton;
            if (button != null) {
                button.setImageDrawable(new IconDrawable(enabled ? 12 : 11, -527105));
                fullscreenButton.setContentDescription(enabled ? TunnelHelper.useEnglish ? "Exit full screen" : "Quitter le plein \u00e9cran"
                        : TunnelHelper.useEnglish ? "Landscape full screen" : "Plein \u00e9cran paysage");
                // The button shows in fullscreen, or for a video wider than 1.2:1. A 16:9 video
                // (1.78) keeps it, while a 9:16 one hides it outside fullscreen.
                fullscreenButton.setVisibility(!(videoAspectRatio > 1.2F) && !enabled ? View.GONE : View.VISIBLE);
            }
            SlidingPanel panel = sheet;
            if (panel != null) {
                panel.dismiss();
            }
        }
    }

    /**
     * Outlined pill button at least 48 dp high, with no press elevation animation and no forced
     * capitals.
     */
    public final Button createButton(String label) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextColor(-527105);
        button.setTextSize(14.0F);
        button.setAllCaps(false);
        button.setTypeface(DrawableUtils.mediumTypeface);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(20), 0, dp(20), 0);
        button.setStateListAnimator(null);
        int stroke = dp(1);
        button.setBackground(DrawableUtils.rippleDrawable(DrawableUtils.strokedDrawable(dp(26), 352321535, 1090519039, stroke), dp(26)));
        return button;
    }

    /**
     * Locks or unlocks the touch controls. Locking ends the speed boost, any swipe, the next card
     * and the sheet, hides the controls without a fade and shows the lock overlay. Unlocking hides
     * the overlay, shows the controls and a toast. Locking an already locked screen only shows the
     * overlay again.
     */
    public final void setScreenLocked(boolean locked) {
        if (this.screenLocked == locked) {
            if (locked) {
                showLockOverlay();
            }
            return;
        }
        this.screenLocked = locked;
        if (locked) {
            endSpeedBoost();
            resetSlide();
            hideNextCard();
            SlidingPanel panel = sheet;
            if (panel != null) {
                panel.dismiss();
            }
            handler.removeCallbacks(hideControlsRunnable);
            controlsVisible = false;
            View controls = this.controlsLayer;
            if (controls != null) {
                controls.animate().cancel();
                this.controlsLayer.setVisibility(View.GONE);
            }
            updateControlsVisibility();
            showLockOverlay();
            return;
        }
        handler.removeCallbacks(hideLockRunnable);
        View lock = this.lockOverlay;
        if (lock != null) {
            lock.animate().cancel();
            this.lockOverlay.setVisibility(View.GONE);
        }
        showControls();
        showToast(TunnelHelper.useEnglish ? "Screen unlocked" : "\u00c9cran d\u00e9verrouill\u00e9");
    }

    /**
     * Back order: close the open sheet, else while locked only flash the lock overlay, else leave
     * fullscreen. false tells the caller that none applied.
     */
    public final boolean handleBack() {
        SlidingPanel panel = sheet;
        if (panel != null && panel.visible) {
            panel.back();
            return true;
        }
        if (screenLocked) {
            showLockOverlay();
            return true;
        }
        if (fullscreen) {
            setFullscreen(false);
            return true;
        }
        return false;
    }

    /**
     * Settings row 54 dp high: a tinted icon, an ellipsized title taking the spare width, an
     * optional value and a trailing icon 21. The content description joins title and value, e.g.
     * "Speed, 1.5×", and a click runs action.
     */
    public final void addActionRow(LinearLayout panel, int iconResId, String title, String value, Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(16);
        row.setPadding(dp(20), 0, dp(14), 0);
        row.setBackground(DrawableUtils.rippleDrawable(null, 0.0F));
        row.addView(createIcon(iconResId, -5660232), new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView titleView = createText(15, -527105, title, false);
        titleView.setPadding(dp(16), 0, dp(8), 0);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1.0F));
        if (value != null && !value.isEmpty()) {
            TextView valueView = createText(14, -5660232, value, false);
            valueView.setSingleLine();
            row.addView(valueView);
        }
        row.addView(createIcon(21, -5660232), new LinearLayout.LayoutParams(dp(18), dp(18)));
        row.setContentDescription(value != null && !value.isEmpty() ? title + ", " + value : title);
        row.setOnClickListener(new RunnableClickListener(0, action));
        panel.addView(row, new LinearLayout.LayoutParams(-1, dp(54)));
    }

    /**
     * Fades controls out over 200 ms unless a status, overlay or seek drag needs them.
     * controlsVisible turns false at once, so updateControlsVisibility during the fade already
     * shows the mini progress line.
     */
    public final void hideControls() {
        handler.removeCallbacks(hideControlsRunnable);
        if (controlsLayer != null && controlsVisible && !isStatusShowing() && !isOverlayShowing()) {
            PlaybackSeekBar bar = seekBarView;
            if (bar == null || !bar.dragging) {
                controlsVisible = false;
                controlsLayer.animate().cancel();
                controlsLayer.animate().alpha(0.0F).setDuration(200L).withEndAction(new ControllerTask(this, 10)).start();
                updateControlsVisibility();
            }
        }
    }

    /**
     * Vertical container with 8 dp bottom padding, used as the body of every sheet.
     */
    public final LinearLayout createVerticalPanel() {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(1);
        panel.setPadding(0, 0, 0, dp(8));
        return panel;
    }

    /**
     * Hides the end overlay and suggestions without animation. Closing suggestions also clears
     * their poster loads, child views and list. Nothing happens when neither is visible.
     */
    public final void hideOverlays() {
        View overlay = this.endOverlay;
        boolean endVisible = overlay != null && overlay.getVisibility() == View.VISIBLE;
        boolean suggestionsVisible = isSuggestionsShowing();
        if (!endVisible && !suggestionsVisible) {
            return;
        }
        if (endVisible) {
            this.endOverlay.animate().cancel();
            this.endOverlay.setVisibility(View.GONE);
        }
        if (suggestionsVisible) {
            suggestionsLayer.animate().cancel();
            suggestionsLayer.setVisibility(View.GONE);
            recyclePosters();
            suggestionsLayer.removeAllViews();
            suggestions = new ArrayList<>();
        }
        updateControlsVisibility();
    }

    /**
     * Fades controls in over 180 ms unless locked or in picture-in-picture, and re-arms the
     * auto-hide on every call. Progress is refreshed on showing because updateProgressUi does not
     * update the seek bar while controls are hidden.
     */
    public final void showControls() {
        View controls = this.controlsLayer;
        if (controls != null && !screenLocked && !inPictureInPicture) {
            if (!controlsVisible) {
                controlsVisible = true;
                controls.animate().cancel();
                this.controlsLayer.setVisibility(View.VISIBLE);
                this.controlsLayer.setAlpha(0.0F);
                this.controlsLayer.animate().alpha(1.0F).setDuration(180L).start();
                updateProgressUi();
            }
            updateControlsVisibility();
            scheduleHideControls();
        }
    }

    /**
     * Hides the next-episode card at once; nextCardShown stays true if the view is missing.
     */
    public final void hideNextCard() {
        if (nextCardShown) {
            View card = this.nextCard;
            if (card != null) {
                nextCardShown = false;
                card.animate().cancel();
                this.nextCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows what follows an episode. With a next episode and no forceEnd, a card offers the next
     * episode or a replay. Otherwise suggestions are tried first, and if there are none, a
     * series-finished card offers a replay and a way back. Locking, the status layer, the next
     * card, the speed boost and the on-screen captions are cleared first.
     */
    public final void showEndOverlay(boolean forceEnd) {
        if (endOverlay != null) {
            if (screenLocked) {
                setScreenLocked(false);
            }
            hideStatus();
            hideNextCard();
            endSpeedBoost();
            app.widget.VideoPlayerView view = playerView;
            if (view != null && view.getSubtitleView() != null) {
                playerView.getSubtitleView().setCues(Collections.EMPTY_LIST);
            }
            ListItem next = episodeAtOffset(1);
            // A next episode short-circuits past loadSuggestions. The whole block is skipped only
            // when showSuggestions actually took over the screen.
            if (!forceEnd && next != null || !showSuggestions(loadSuggestions())) {
                String watchAgain = "Watch again";
                if (!forceEnd && next != null) {
                    endTitle.setText(TunnelHelper.useEnglish ? "Episode finished" : "\u00c9pisode termin\u00e9");
                    endMessage.setText(TunnelHelper.useEnglish ? "Swipe up or continue with the next episode."
                            : "Glissez vers le haut ou continuez avec l\u2019\u00e9pisode suivant.");
                    endIcon.setImageDrawable(new IconDrawable(17, -527105));
                    setButton(endPrimaryButton, next.sortOrder > 0
                            ? new StringBuilder().append(TunnelHelper.useEnglish ? "Watch episode " : "Regarder l\u2019\u00e9pisode ")
                            .append(next.sortOrder).toString() : TunnelHelper.useEnglish ? "Next episode" : "\u00c9pisode suivant", 2,
                            new ActionClickListener3(this, 3));
                    setButton(endSecondaryButton, !TunnelHelper.useEnglish ? "Revoir" : watchAgain, 13, new ActionClickListener3(this, 4));
                } else {
                    endTitle.setText(TunnelHelper.useEnglish ? "You finished the series" : "Vous avez termin\u00e9 la s\u00e9rie");
                    int count;
                    // Total shown: the episode list size when it holds more than one, else the
                    // series' episodeCount. A list of 1 with episodeCount 40 reads "40 episodes".
                    if (episodes.size() > 1) {
                        count = episodes.size();
                    } else {
                        HighlightSpec current = series;
                        if (current == null) {
                            count = 0;
                        } else {
                            count = current.episodeCount;
                        }
                    }
                    TextView message = endMessage;
                    StringBuilder builder = new StringBuilder();
                    HighlightSpec current = series;
                    message.setText(builder.append(current != null && !current.title.isEmpty() ? series.title + " \u00b7 " : "")
                            .append(count)
                            .append(count > 1 ? TunnelHelper.useEnglish ? " episodes" : " \u00e9pisodes"
                            : TunnelHelper.useEnglish ? " episode" : " \u00e9pisode").toString());
                    endIcon.setImageDrawable(new IconDrawable(17, -527105));
                    setButton(endPrimaryButton, !TunnelHelper.useEnglish ? "Revoir l\u2019\u00e9pisode" : watchAgain, 13,
                            new ActionClickListener3(this, 1));
                    setButton(endSecondaryButton, TunnelHelper.useEnglish ? "Back to the series" : "Retour \u00e0 la fiche", -1,
                            new ActionClickListener3(this, 2));
                }
                endOverlay.animate().cancel();
                endOverlay.setAlpha(0.0F);
                endOverlay.setVisibility(View.VISIBLE);
                endOverlay.animate().alpha(1.0F).setDuration(250L).start();
                showControls();
                updateControlsVisibility();
                return;
            }
        }
    }

    /**
     * Fades status out over 220 ms. statusHiding blocks a second fade from starting, and
     * BackgroundTask runs when the fade ends.
     */
    public final void hideStatus() {
        View layer = statusLayer;
        if (layer != null && layer.getVisibility() == View.VISIBLE && !statusHiding) {
            statusHiding = true;
            retryButton.setVisibility(View.GONE);
            View hiding = statusLayer;
            hiding.animate().cancel();
            hiding.animate().alpha(0.0F).setDuration(220L).withEndAction(new BackgroundTask(this, hiding, 3)).start();
            updateControlsVisibility();
            scheduleHideControls();
        }
    }

    /**
     * Series title, or a fixed app label when empty. The episode label gains " / total" when it
     * has a positive number and the total exceeds 1, e.g. "Episode 3 / 12". The gesture view's
     * description explains the swipe directions.
     */
    public final void updateTitles() {
        TextView seriesView = this.seriesTitleView;
        if (seriesView != null) {
            HighlightSpec current = series;
            String title;
            String text;
            if (current != null && (title = current.title) != null && !title.isEmpty()) {
                text = series.title;
            } else {
                text = "Geny Play";
            }
            seriesView.setText(text);
        }
        if (this.episodeTitleView != null) {
            int count;
            if (episodes.size() > 1) {
                count = episodes.size();
            } else {
                HighlightSpec current = series;
                if (current == null) {
                    count = 0;
                } else {
                    count = current.episodeCount;
                }
            }
            String label = episodeLabel(this.episode);
            TextView view = this.episodeTitleView;
            ListItem current = this.episode;
            view.setText(current != null && current.sortOrder > 0 && count > 1 ? label + " / " + count : label);
        }
        View gesture = this.gestureView;
        if (gesture != null) {
            gesture.setContentDescription(TunnelHelper.useEnglish ? "Swipe up for the next episode, down for the previous episode."
                    : "Glissez vers le haut pour l\u2019\u00e9pisode suivant, vers le bas pour le pr\u00e9c\u00e9dent.");
        }
    }

    /**
     * Shows a toast for 2 s; a new message replaces the text and restarts the timer.
     */
    public final void showToast(String message) {
        TextView view = toastView;
        if (view == null) {
            return;
        }
        view.setText(message);
        toastView.animate().cancel();
        toastView.setAlpha(1.0F);
        toastView.setVisibility(View.VISIBLE);
        Handler mainHandler = handler;
        ControllerTask hide = hideToastRunnable;
        mainHandler.removeCallbacks(hide);
        mainHandler.postDelayed(hide, 2000L);
    }

    /**
     * Builds the episode grid sheet with 30 episodes per page, six cells per row, the playing one
     * highlighted, and page chips when there are more than 30. A negative page opens the page
     * holding the current episode: index 47 opens page 1, episodes 31–60. Nothing opens while
     * locked or without episodes.
     */
    public final void showEpisodePicker(int page) {
        if (isPlayerActive() && !screenLocked && sheet != null && !episodes.isEmpty()) {
            int total = episodes.size();
            int currentIndex = indexOfEpisode(episode);
            if (page < 0) {
                page = Math.max(0, currentIndex) / 30;
            }
            LinearLayout panel = createVerticalPanel();
            HighlightSpec current = series;
            // The summary uses the larger of the list size and the series' episodeCount.
            int seasonSize = Math.max(total, current == null ? 0 : current.episodeCount);
            StringBuilder builder = new StringBuilder();
            HighlightSpec seriesInfo = series;
            TextView summary = createText(13, -5660232,
                    builder.append(seriesInfo != null && !seriesInfo.title.isEmpty() ? series.title + " \u00b7 " : "").append(seasonSize)
                    .append(seasonSize > 1 ? TunnelHelper.useEnglish ? " episodes" : " \u00e9pisodes"
                            : TunnelHelper.useEnglish ? " episode" : " \u00e9pisode")
                    .toString(), false);
            summary.setSingleLine();
            summary.setEllipsize(TextUtils.TruncateAt.END);
            summary.setPadding(dp(20), 0, dp(20), dp(8));
            panel.addView(summary);
            // Long seasons are split into pages of 30 episodes.
            if (total > 30) {
                HorizontalScrollView pageScroller = new HorizontalScrollView(activity);
                pageScroller.setHorizontalScrollBarEnabled(false);
                LinearLayout pages = new LinearLayout(activity);
                pages.setPadding(dp(16), 0, dp(16), dp(8));
                int group = 0;
                // One chip per block of 30, so 65 episodes give chips 1–30, 31–60 and 61–65.
                while (true) {
                    int first = group * 30;
                    if (first >= total) {
                        break;
                    }
                    first++;
                    int nextGroup = group + 1;
                    TextView chip = createChoiceChip(first + "\u2013" + Math.min(total, nextGroup * 30), group == page);
                    chip.setPadding(dp(16), 0, dp(16), 0);
                    chip.setOnClickListener(new ItemClickListener2(this, group, 0));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(40));
                    params.rightMargin = dp(8);
                    pages.addView(chip, params);
                    group = nextGroup;
                }
                pageScroller.addView(pages);
                panel.addView(pageScroller);
            }
            LinearLayout grid = new LinearLayout(activity);
            grid.setOrientation(1);
            grid.setPadding(dp(14), 0, dp(14), dp(4));
            int first = page * 30;
            int last = Math.min(total, first + 30);
            ViewGroup row = null;
            for (int index = first; index < last; index++) {
                // A new row starts at every sixth cell of the page.
                if ((index - first) % 6 == 0) {
                    row = new LinearLayout(activity);
                    grid.addView(row);
                }
                // Cells show sortOrder, or the 1-based list position when it is not positive.
                int number = ((ListItem) episodes.get(index)).sortOrder;
                if (number <= 0) {
                    number = index + 1;
                }
                boolean selected;
                if (index == currentIndex) {
                    selected = true;
                } else {
                    selected = false;
                }
                TextView cell = createText(16, selected ? -1 : -527105, String.valueOf(number), selected);
                cell.setGravity(17);
                GradientDrawable background;
                if (selected) {
                    background = DrawableUtils.roundedGradient(dp(12));
                } else {
                    int stroke = dp(1);
                    background = DrawableUtils.strokedDrawable(dp(12), -14804439, -13883848, stroke);
                }
                cell.setBackground(DrawableUtils.rippleDrawable(background, dp(12)));
                cell.setContentDescription(new StringBuilder().append(TunnelHelper.useEnglish ? "Episode " : "\u00c9pisode ").append(number)
                        .append(selected ? TunnelHelper.useEnglish ? ", playing" : ", en cours" : "").toString());
                cell.setOnClickListener(new ItemClickListener2(this, index, 1));
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1.0F);
                params.setMargins(dp(4), dp(4), dp(4), dp(4));
                row.addView(cell, params);
            }
            if (row != null) {
                // Pads a short last row with empty views so its cells keep the same width. With 27
                // cells the last row holds 3, so 3 spacers follow; full rows add none.
                for (int remaining = (last - first) % 6; remaining > 0 && remaining < 6; remaining++) {
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1.0F);
                    params.setMargins(dp(4), dp(4), dp(4), dp(4));
                    row.addView(new View(activity), params);
                }
            }
            panel.addView(grid);
            sheet.showPanel(TunnelHelper.useEnglish ? "Episodes" : "\u00c9pisodes", panel, null);
            // Cancels the auto-hide so controls stay up while the sheet is open.
            handler.removeCallbacks(hideControlsRunnable);
        }
    }

    /**
     * Shows the lock overlay fully opaque for 3 s; each call restarts the timer.
     */
    public final void showLockOverlay() {
        View lock = this.lockOverlay;
        if (lock == null) {
            return;
        }
        lock.animate().cancel();
        this.lockOverlay.setAlpha(1.0F);
        this.lockOverlay.setVisibility(View.VISIBLE);
        Handler mainHandler = handler;
        ControllerTask hide = hideLockRunnable;
        mainHandler.removeCallbacks(hide);
        mainHandler.postDelayed(hide, 3000L);
    }

    public final ImageView createIcon(int iconResId, int color) {
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(new IconDrawable(iconResId, color));
        icon.setImportantForAccessibility(2);
        return icon;
    }

    /**
     * Loads the series poster at 180 dp, but only when the url differs from the last one, so
     * repeated calls do nothing. An empty url clears the image, and a loader that throws a runtime
     * error is logged with the poster left as it was.
     */
    public final void updatePoster() {
        if (posterView != null) {
            HighlightSpec current = series;
            String url;
            if (current == null || (url = current.posterUrl) == null) {
                url = "";
            }
            if (!url.equals(lastPosterUrl)) {
                lastPosterUrl = url;
                if (url.isEmpty()) {
                    ImageLoader loader = posterLoader;
                    if (loader != null) {
                        loader.clearImage(posterView);
                    }
                    posterView.setImageDrawable(null);
                    return;
                }
                try {
                    if (posterLoader == null) {
                        posterLoader = new ImageLoader(activity);
                    }
                    posterLoader.load(posterView, url, dp(180));
                    return;
                } catch (RuntimeException ignored) {
                    Log.w("GenyPlay", "Poster loader unavailable");
                    return;
                }
            }
        }
    }

    public final ImageView createCover(String contentDescription, int iconResId) {
        ImageView cover = new ImageView(activity);
        cover.setImageDrawable(new IconDrawable(iconResId, -527105));
        cover.setPadding(dp(12), dp(12), dp(12), dp(12));
        cover.setBackground(DrawableUtils.rippleCircle(null));
        cover.setContentDescription(contentDescription);
        cover.setClickable(true);
        cover.setFocusable(true);
        return cover;
    }

    /**
     * Builds the settings sheet from the current values. Each row hands a ControllerTask or
     * PlayerOption code to its click or switch listener. Quality shows the smaller of the format's
     * w and x plus the mode, so w=1920 and x=1080 with saver off reads "1080p · Auto". Nothing
     * opens while locked.
     */
    public final void showSettings() {
        if (isPlayerActive() && !screenLocked && sheet != null) {
            LinearLayout panel = createVerticalPanel();
            addSectionHeader(panel, TunnelHelper.useEnglish ? "Playback" : "Lecture");
            addActionRow(panel, 6, TunnelHelper.useEnglish ? "Speed" : "Vitesse", formatSpeed(playbackSpeed), new ControllerTask(this, 17));
            String qualityTitle = TunnelHelper.useEnglish ? "Video quality" : "Qualit\u00e9 vid\u00e9o";
            y.w_2 current = player;
            r.s_2 videoFormat;
            if (current == null) {
                videoFormat = null;
            } else {
                current.g0();
                videoFormat = current.T;
            }
            String mode;
            if (dataSaver) {
                if (TunnelHelper.useEnglish) {
                    mode = "Saver";
                } else {
                    mode = "\u00c9conomie";
                }
            } else {
                mode = "Auto";
            }
            addActionRow(panel, 7, qualityTitle,
                    videoFormat != null && videoFormat.w > 0 && videoFormat.x > 0
                            ? Math.min(videoFormat.w, videoFormat.x) + "p \u00b7 " + mode : mode,
                    new ControllerTask(this, 21));
            addActionRow(panel, 18, TunnelHelper.useEnglish ? "Audio track" : "Piste audio", "", new ControllerTask(this, 22));
            String subtitlesTitle = TunnelHelper.useEnglish ? "Subtitles" : "Sous-titres";
            boolean captions = captionsOn();
            String off = "Off";
            addActionRow(panel, 8, subtitlesTitle,
                    captions ? TunnelHelper.useEnglish ? "On" : "Activ\u00e9s" : TunnelHelper.useEnglish ? "Off" : "D\u00e9sactiv\u00e9s",
                    new ControllerTask(this, 23));
            addActionRow(panel, 11, TunnelHelper.useEnglish ? "Picture fit" : "Format d\u2019image", fitModes()[fitMode],
                    new ControllerTask(this, 24));
            addSwitchRow(panel, TunnelHelper.useEnglish ? "Automatic next episode" : "\u00c9pisode suivant automatique", autoNext,
                    new PlayerOption(this, 1));
            addSwitchRow(panel, TunnelHelper.useEnglish ? "Data saver" : "\u00c9conomie de donn\u00e9es", dataSaver,
                    new PlayerOption(this, 2));
            addSectionHeader(panel, TunnelHelper.useEnglish ? "Picture and sound" : "Image et son");
            addSwitchRow(panel, TunnelHelper.useEnglish ? "Mute" : "Couper le son", this.muted, new PlayerOption(this, 3));
            AudioManager audioManager = (AudioManager) activity.getSystemService("audio");
            if (audioManager != null) {
                addSliderRow(panel, 18, TunnelHelper.useEnglish ? "Media volume" : "Volume multim\u00e9dia",
                        audioManager.getStreamMaxVolume(3), audioManager.getStreamVolume(3), new a0.u0(10, audioManager));
            }
            float brightness;
            // A negative window brightness starts the slider at 50; otherwise it is brightness ×
            // 100, so 0.8 starts at 80.
            if (dialog.getWindow() == null) {
                brightness = -1.0F;
            } else {
                brightness = dialog.getWindow().getAttributes().screenBrightness;
            }
            addSliderRow(panel, 23, TunnelHelper.useEnglish ? "Player brightness" : "Luminosit\u00e9 du lecteur", 100,
                    brightness < 0.0F ? 50 : Math.round(brightness * 100.0F), new BrightnessListener(this, 4));
            addActionRow(panel, 23, TunnelHelper.useEnglish ? "Use phone brightness" : "Luminosit\u00e9 automatique du t\u00e9l\u00e9phone", "",
                    new ControllerTask(this, 18));
            addSectionHeader(panel, TunnelHelper.useEnglish ? "More" : "Autres");
            // Minutes left are rounded down but shown as at least 1, so 90 s left reads "1 min".
            addActionRow(panel, 22, TunnelHelper.useEnglish ? "Sleep timer" : "Minuterie d\u2019arr\u00eat",
                    sleepTimerEndsAt > 0L ? Math.max(1L, (sleepTimerEndsAt - SystemClock.elapsedRealtime()) / 60000L) + " min"
                    : !TunnelHelper.useEnglish ? "D\u00e9sactiv\u00e9e" : off, new ControllerTask(this, 19));
            addActionRow(panel, 13, TunnelHelper.useEnglish ? "Restart this episode" : "Recommencer cet \u00e9pisode", "",
                    new ControllerTask(this, 20));
            TextView note = createText(12, -5660232,
                    TunnelHelper.useEnglish
                    ? "Tracks and quality depend on the video. Double-tap a side to skip 10 s, hold the picture for 2\u00d7, swipe vertically to change episodes."
                    : "Les pistes et qualit\u00e9s d\u00e9pendent de la vid\u00e9o. Double-touchez un c\u00f4t\u00e9 pour avancer ou reculer de 10 s, maintenez l\u2019image pour lire en 2\u00d7, glissez verticalement pour changer d\u2019\u00e9pisode.",
                    false);
            note.setPadding(dp(20), dp(14), dp(20), dp(4));
            note.setLineSpacing(0.0F, 1.15F);
            panel.addView(note);
            sheet.showPanel(TunnelHelper.useEnglish ? "Player settings" : "R\u00e9glages du lecteur", panel, null);
            handler.removeCallbacks(hideControlsRunnable);
        }
    }

    /**
     * Linear search matching by identity or equal subtitle id; null or a missing episode gives -1.
     */
    public final int indexOfEpisode(ListItem target) {
        if (target != null) {
            int index = 0;
            while (true) {
                ArrayList list = episodes;
                if (index >= list.size()) {
                    return -1;
                }
                if (target == list.get(index) || target.subtitle.equals(((ListItem) list.get(index)).subtitle)) {
                    break;
                }
                index++;
            }
            return index;
        }
        return -1;
    }

    /**
     * Speed chips from SPEEDS in rows of four, the one within 0.01 of the current speed selected.
     * The seven speeds give a second row of three plus one spacer. backAction is passed to each
     * chip and to the sheet.
     */
    public final void showSpeedPicker(ControllerTask backAction) {
        if (isPlayerActive() && !screenLocked && sheet != null) {
            LinearLayout panel = createVerticalPanel();
            LinearLayout row = null;
            int index = 0;
            float[] speeds;
            while (true) {
                speeds = SPEEDS;
                if (index >= speeds.length) {
                    break;
                }
                if (index % 4 == 0) {
                    row = new LinearLayout(activity);
                    row.setPadding(dp(14), dp(4), dp(14), dp(4));
                    panel.addView(row);
                }
                float speed = speeds[index];
                View chip = createChoiceChip(formatSpeed(speed), Math.abs(speed - playbackSpeed) < 0.01F);
                chip.setOnClickListener(new SettingClickListener(this, speed, backAction, 0));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1.0F);
                params.leftMargin = params.rightMargin = dp(4);
                row.addView(chip, params);
                index++;
            }
            if (row != null) {
                for (int remaining = speeds.length % 4; remaining > 0 && remaining < 4; remaining++) {
                    row.addView(new View(activity), new LinearLayout.LayoutParams(0, dp(48), 1.0F));
                }
            }
            TextView hint = createText(12, -5660232,
                    TunnelHelper.useEnglish ? "Tip: press and hold the picture to play at 2\u00d7 for a moment."
                    : "Astuce : maintenez l\u2019image appuy\u00e9e pour lire en 2\u00d7 le temps d\u2019un passage.",
                    false);
            hint.setPadding(dp(20), dp(12), dp(20), dp(4));
            panel.addView(hint);
            sheet.showPanel(TunnelHelper.useEnglish ? "Playback speed" : "Vitesse de lecture", panel, backAction);
            handler.removeCallbacks(hideControlsRunnable);
            return;
        }
    }

    /** Returns the url and mime type to play, preferring a quality up to 720p on cellular or with data saver. */
    public final String[] pickStream(EditableItem info) {
        // Returns the stream's own id and label unless the capped search runs. The search is
        // skipped only when data saver is off and the active network lacks transport 0 but has
        // transport 1 or 3. An empty list, or a failed capability query, leads to the search. For
        // example, labels 480p, 720p and 1080p pick 720p.
        choose: {
            if (!info.items.isEmpty()) {
                boolean saver = this.dataSaver;
                int index = 0;
                if (!saver) {
                    try {
                        ConnectivityManager connectivity = (ConnectivityManager) this.activity.getSystemService("connectivity");
                        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
                        if (capabilities != null && !capabilities.hasTransport(0)) {
                            if (capabilities.hasTransport(1)) {
                                break choose;
                            }
                            if (capabilities.hasTransport(3)) {
                                break choose;
                            }
                        }
                    } catch (RuntimeException ignored) {}
                }
                ArrayList qualities = info.items;
                int size = qualities.size();
                LinkEntry best = null;
                int bestHeight = -1;
                while (index < size) {
                    Object item = qualities.get(index);
                    index++;
                    LinkEntry option = (LinkEntry) item;
                    String label = option.label;
                    int height;
                    Matcher matcher;
                    if (label != null && (matcher = RESOLUTION_PATTERN.matcher(label)).find()) {
                        height = Integer.parseInt(matcher.group(1));
                    } else {
                        height = -1;
                    }
                    // Labels without a number, heights over 720 and urls UrlGuard rejects are
                    // ignored; of equal heights the first wins.
                    if (height > 0 && height <= 720 && height > bestHeight && UrlGuard.isAllowedUrl(option.url)) {
                        best = option;
                        bestHeight = height;
                    }
                }
                if (best != null) {
                    return new String[]{best.url, best.description};
                }
            }
        }
        return new String[]{info.id, info.label};
    }

    /**
     * Shows the status layer with a spinner or an icon, a title, an optional message and an
     * optional retry. The episodes button needs retry and more than one episode. Overlays, the
     * next card, the speed boost and the buffering spinner are cleared, and controls are forced
     * on; updateControlsVisibility keeps them visible while the status shows.
     */
    public final void showStatus(boolean loading, String title, String message, boolean canRetry) {
        View layer = statusLayer;
        if (layer == null) {
            return;
        }
        statusHiding = false;
        layer.animate().cancel();
        statusLayer.setAlpha(1.0F);
        statusLayer.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        statusIcon.setVisibility(loading ? View.GONE : View.VISIBLE);
        statusTitle.setText(title);
        statusMessage.setText(message);
        statusMessage.setVisibility(message != null && !message.isEmpty() ? View.VISIBLE : View.GONE);
        retryButton.setVisibility(canRetry ? View.VISIBLE : View.GONE);
        episodesButton.setVisibility(!canRetry || episodes.size() <= 1 ? View.GONE : View.VISIBLE);
        if (canRetry) {
            retryButton.setText(TunnelHelper.useEnglish ? "Try again" : "R\u00e9essayer");
            retryButton.setOnClickListener(new ActionClickListener3(this, 0));
        }
        hideOverlays();
        hideNextCard();
        endSpeedBoost();
        View spinner = bufferingBar;
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
        showControls();
        updateControlsVisibility();
    }

    /**
     * Evicts a cached fetch result. The stream's own note and position are used when present;
     * otherwise the series source key and the episode's selectedIndex are used, when both are set.
     */
    public final void releaseStream(EditableItem info, ListItem target) {
        if (info != null) {
            String reportKey = info.note;
            if (reportKey != null && !reportKey.isEmpty()) {
                int reportIndex = info.position;
                if (reportIndex >= 0) {
                    EpisodeSources.evictCache(info.note, reportIndex);
                    return;
                }
            }
        }
        if (target != null && !sourceKey().isEmpty() && target.selectedIndex >= 0) {
            EpisodeSources.evictCache(sourceKey(), target.selectedIndex);
        }
    }

    /**
     * Sheet with the caption switch, a language row that chains to backAction, and four size
     * chips; the size within 0.01 of captionScale is selected.
     */
    public final void showSubtitleSettings(Runnable backAction) {
        if (isPlayerActive() && !screenLocked && sheet != null) {
            LinearLayout panel = createVerticalPanel();
            addSwitchRow(panel, TunnelHelper.useEnglish ? "Show subtitles" : "Afficher les sous-titres", captionsOn(),
                    new PlayerOption(this, 0));
            addActionRow(panel, 8, TunnelHelper.useEnglish ? "Subtitle language" : "Langue des sous-titres", "",
                    new ChainedRunnable(this, backAction, 0));
            addSectionHeader(panel, TunnelHelper.useEnglish ? "Text size" : "Taille du texte");
            LinearLayout sizeRow = new LinearLayout(activity);
            sizeRow.setPadding(dp(14), dp(4), dp(14), dp(4));
            String[] labels = {TunnelHelper.useEnglish ? "Small" : "Petite", TunnelHelper.useEnglish ? "Normal" : "Normale",
                    TunnelHelper.useEnglish ? "Large" : "Grande", TunnelHelper.useEnglish ? "Very large" : "Tr\u00e8s grande"};
            int index = 0;
            while (true) {
                float[] scales = CAPTION_SCALES;
                if (index >= scales.length) {
                    break;
                }
                float scale = scales[index];
                View chip = createChoiceChip(labels[index], Math.abs(scale - captionScale) < 0.01F);
                chip.setOnClickListener(new SettingClickListener(this, scale, backAction, 1));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1.0F);
                params.leftMargin = params.rightMargin = dp(4);
                sizeRow.addView(chip, params);
                index++;
            }
            panel.addView(sizeRow);
            sheet.showPanel(TunnelHelper.useEnglish ? "Subtitles" : "Sous-titres", panel, backAction);
            handler.removeCallbacks(hideControlsRunnable);
            return;
        }
    }

    /**
     * The dialog counts as active while showing, or while hidden for picture-in-picture; once
     * release clears it, this returns false.
     */
    public final boolean isPlayerActive() {
        Dialog current = this.dialog;
        return current != null && (current.isShowing() || inPictureInPicture);
    }

    /**
     * Replaces the end overlay with suggestion cards and clears on-screen captions. An empty list
     * or a missing layer returns false with nothing changed.
     */
    public final boolean showSuggestions(ArrayList list) {
        if (suggestionsLayer != null && !list.isEmpty()) {
            View overlay = this.endOverlay;
            if (overlay != null) {
                overlay.animate().cancel();
                this.endOverlay.setVisibility(View.GONE);
            }
            app.widget.VideoPlayerView view = playerView;
            if (view != null && view.getSubtitleView() != null) {
                playerView.getSubtitleView().setCues(Collections.EMPTY_LIST);
            }
            suggestions = list;
            buildSuggestions();
            suggestionsLayer.animate().cancel();
            suggestionsLayer.setAlpha(0.0F);
            suggestionsLayer.setVisibility(View.VISIBLE);
            suggestionsLayer.animate().alpha(1.0F).setDuration(250L).start();
            showControls();
            updateControlsVisibility();
            return true;
        }
        return false;
    }

    public final TextView createText(int size, int color, String text, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(bold ? DrawableUtils.mediumTypeface : DrawableUtils.regularTypeface);
        return view;
    }

    /**
     * Row with an icon, a label and a SeekBar from 0 to max. SeekBarListener forwards changes to
     * onChanged, and the label is hidden from accessibility because the bar carries the title.
     */
    public final void addSliderRow(LinearLayout panel, int iconResId, String title, int max, int value, OnSelectListener onChanged) {
        Activity context;
        LinearLayout row = new LinearLayout(context = this.activity);
        row.setGravity(16);
        row.setPadding(dp(20), 0, dp(12), 0);
        row.addView(createIcon(iconResId, -5660232), new LinearLayout.LayoutParams(dp(22), dp(22)));
        SeekBar bar = new SeekBar(context);
        bar.setMax(max);
        bar.setProgress(value);
        bar.setContentDescription(title);
        bar.setProgressTintList(ColorStateList.valueOf(-4160260));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(-13883848));
        bar.setThumbTintList(ColorStateList.valueOf(-1));
        bar.setOnSeekBarChangeListener(new SeekBarListener(onChanged));
        ViewGroup content = createColumn(16);
        TextView label = createText(13, -5660232, title, false);
        label.setPadding(dp(16), 0, 0, 0);
        label.setImportantForAccessibility(2);
        content.addView(label);
        content.addView(bar, new LinearLayout.LayoutParams(-1, dp(40)));
        row.addView(content, new LinearLayout.LayoutParams(0, -2, 1.0F));
        panel.addView(row, new LinearLayout.LayoutParams(-1, dp(70)));
    }

    /**
     * Width and height of the gesture view when laid out, else of the display, followed by the
     * four insets, e.g. "1080x2400:0,80,0,48".
     */
    public final String computeViewportKey() {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        View gesture = this.gestureView;
        int width = gesture != null && gesture.getWidth() > 0 ? this.gestureView.getWidth() : displayMetrics.widthPixels;
        View gestureForHeight = this.gestureView;
        return width + "x" + (gestureForHeight != null && gestureForHeight.getHeight() > 0 ? this.gestureView.getHeight() : displayMetrics.heightPixels) + ":"
                + insetLeft + "," + insetTop + "," + insetRight + "," + insetBottom;
    }

    /**
     * Shows the word Speed at normal speed, else the formatted value such as "1.5×".
     */
    public final String speedButtonLabel() {
        if (Math.abs(playbackSpeed - 1.0F) < 0.01F) {
            if (TunnelHelper.useEnglish) {
                return "Speed";
            }
            return "Vitesse";
        }
        return formatSpeed(playbackSpeed);
    }

    /**
     * Moves the root layout back into the dialog, shows it full size and re-applies immersive
     * mode. Controls come back while D() is false. resumeAfterPip is set even when the layout or
     * dialog is missing.
     */
    public final void exitPictureInPicture() {
        if (inPictureInPicture) {
            inPictureInPicture = false;
            resumeAfterPip = !released;
            unregisterPipReceiver();
            View root = rootLayout;
            if (root != null && dialog != null) {
                if (root.getParent() instanceof ViewGroup) {
                    ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
                }
                dialog.setContentView(rootLayout);
                dialog.show();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(-1, -1);
                }
                applyImmersive();
                updateControlsVisibility();
                y.w_2 current = player;
                if (current != null && !current.D()) {
                    showControls();
                }
            }
        }
    }

    /** Stops receiving the pip Play/Pause broadcast; a receiver that is already gone is tolerated. */
    public final void unregisterPipReceiver() {
        a0.PipToggleReceiver receiver = pipReceiver;
        if (receiver != null) {
            // unregisterReceiver throws IllegalArgumentException for an unknown receiver, which is
            // ignored here.
            try {
                activity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {}
            pipReceiver = null;
        }
    }

    /**
     * Moves playback into picture-in-picture: the root layout leaves the dialog for the activity's
     * window, and the Play/Pause action's broadcast is received until exitPictureInPicture.
     */
    public final void enterPictureInPicture() {
        // Does nothing when already in picture-in-picture, released, inactive or without a layout.
        if (inPictureInPicture || released || !isPlayerActive() || rootLayout == null) {
            return;
        }
        y.w_2 current = player;
        // Fixed before buildPipParams, so the action offers Pause only for a running, unfinished,
        // unfailed episode.
        pipPlaying = current != null && current.D() && !ended && failureReason == 0;
        try {
            // A refusal or a platform exception leaves every field unchanged.
            if (!activity.enterPictureInPictureMode(buildPipParams())) {
                return;
            }
        } catch (IllegalStateException | IllegalArgumentException ignored) {
            return;
        }
        inPictureInPicture = true;
        pipReceiver = new a0.PipToggleReceiver(this);
        IntentFilter filter = new IntentFilter("net.calnorix.geny.PIP_TOGGLE");
        // From API 33 the receiver is registered as not exported; buildPipParams addresses the
        // intent to this package.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(pipReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(pipReceiver, filter);
        }
        // The layout has to leave the dialog before the activity can adopt it, since a view has at
        // most one parent.
        if (rootLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
        }
        activity.addContentView(rootLayout, new ViewGroup.LayoutParams(-1, -1));
        // hide rather than dismiss keeps the dialog, so isPlayerActive stays true and
        // exitPictureInPicture can show it again.
        dialog.hide();
        updateControlsVisibility();
    }

    public final ProgressBar createSpinner() {
        ProgressBar bar = new ProgressBar(activity);
        bar.setIndeterminateTintList(ColorStateList.valueOf(-4160260));
        bar.setContentDescription(TunnelHelper.useEnglish ? "Loading" : "Chargement");
        return bar;
    }

    /**
     * Runs the progress updater on the next main-loop turn, replacing one already queued; nothing
     * is queued once inactive or released.
     */
    public final void postProgressUpdate() {
        Handler mainHandler = handler;
        UpdateTask task = progressUpdater;
        mainHandler.removeCallbacks(task);
        if (isPlayerActive() && !released) {
            mainHandler.post(task);
        }
    }

    /**
     * Queues one tick 1 s ahead, replacing a queued one, only while a player exists and the
     * session is active.
     */
    public final void scheduleProgressTick() {
        Handler mainHandler = handler;
        UpdateTask task = progressTicker;
        mainHandler.removeCallbacks(task);
        if (player != null && isPlayerActive() && !released) {
            mainHandler.postDelayed(task, 1000L);
        }
    }

    /**
     * Moves by offset in the list. For offset 1, when the target is the preloaded episode and is
     * already the next window in the player, it seeks there instead of reloading and keeps the
     * user's pause choice. Every other case plays the target from 0 through playEpisode.
     * Out-of-range targets, a locked screen or release do nothing.
     */
    public final void switchEpisode(int offset) {
        int target = indexOfEpisode(episode) + offset;
        if (!screenLocked && !released && target >= 0) {
            ArrayList list = episodes;
            if (target < list.size()) {
                ListItem next = (ListItem) list.get(target);
                y.w_2 current = player;
                // Use the preloaded item in the playlist when it is the next episode.
                if (offset == 1 && current != null) {
                    ListItem preloaded = preloadedEpisode;
                    if (preloaded != null && next.subtitle.equals(preloaded.subtitle) && failureReason == 0 && !ended) {
                        current.g0();
                        // The fast path also needs p0.f to be null and E() not to be 1.
                        if (current.p0.f == null && current.E() != 1) {
                            r.z0_2 timeline = current.y();
                            int nextIndex;
                            if (timeline.p()) {
                                nextIndex = -1;
                            } else {
                                int windowIndex = current.u();
                                current.g0();
                                int repeat = current.G;
                                // Repeat mode 1 is looked up as 0, so the next window is never the
                                // current one repeating.
                                int repeatMode = repeat == 1 ? 0 : repeat;
                                current.g0();
                                nextIndex = timeline.e(windowIndex, repeatMode, current.H);
                            }
                            if (nextIndex != -1) {
                                String nextId = next.subtitle;
                                int following = current.u() + 1;
                                // The window after the current one must carry the target's id; a
                                // stale preload falls back to playEpisode.
                                if (nextId.equals(current.y().m(following, (r.y0_2) current.a, 0L).c.a)) {
                                    saveProgress(true);
                                    autoPlay = true;
                                    r.z0_2 timelineNow = current.y();
                                    int seekIndex;
                                    if (timelineNow.p()) {
                                        seekIndex = -1;
                                    } else {
                                        int windowIndex = current.u();
                                        current.g0();
                                        int repeat = current.G;
                                        int repeatMode = repeat == 1 ? 0 : repeat;
                                        current.g0();
                                        seekIndex = timelineNow.e(windowIndex, repeatMode, current.H);
                                    }
                                    // -1 calls b(). The same window seeks to its start, and
                                    // another window seeks to that window.
                                    if (seekIndex == -1) {
                                        current.b();
                                    } else if (seekIndex == current.u()) {
                                        current.h(current.u(), -9223372036854775807L, true);
                                    } else {
                                        current.h(seekIndex, -9223372036854775807L, false);
                                    }
                                    current.U(!userPaused);
                                    return;
                                }
                            }
                        }
                    }
                }
                playEpisode(next, 0);
            }
        }
    }

    /**
     * Visible status counts only when it is not fading out.
     */
    public final boolean isStatusShowing() {
        View layer = statusLayer;
        return layer != null && layer.getVisibility() == View.VISIBLE && !statusHiding;
    }

    /**
     * Icon-over-label button at least 48 dp high; the label is hidden from accessibility since the
     * container carries it.
     */
    public final LinearLayout createActionButton(int iconResId, String label, View.OnClickListener listener) {
        LinearLayout button = createColumn(17);
        button.setBackground(DrawableUtils.rippleDrawable(null, dp(14)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(24), dp(24));
        params.gravity = 1;
        button.addView(createIcon(iconResId, -527105), params);
        TextView text = createText(11, -527105, label, false);
        text.setSingleLine();
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setPadding(0, dp(3), 0, 0);
        text.setGravity(1);
        text.setImportantForAccessibility(2);
        button.addView(text, new LinearLayout.LayoutParams(-1, -2));
        button.setContentDescription(label);
        button.setOnClickListener(listener);
        button.setMinimumHeight(dp(48));
        return button;
    }

    /**
     * Neighbour at offset from the current episode, e.g. index 4 with offset 1 gives index 5. null
     * when the current episode is not in the list or the target is out of range.
     */
    public final ListItem episodeAtOffset(int offset) {
        int currentIndex = indexOfEpisode(episode);
        if (currentIndex >= 0) {
            int targetIndex = currentIndex + offset;
            if (targetIndex >= 0) {
                ArrayList list = episodes;
                if (targetIndex < list.size()) {
                    return (ListItem) list.get(targetIndex);
                }
            }
        }
        return null;
    }

    public final boolean isSuggestionsShowing() {
        View layer = this.suggestionsLayer;
        return layer != null && layer.getVisibility() == View.VISIBLE;
    }

    /**
     * Animates the sliding layer's translationY from where it is to target, replacing a running
     * slide. ValueUpdateListener gets direction for the preview, and AnimatorEndListener gets
     * onEnd.
     */
    public final void animateSlide(float target, int direction, long duration, app.compat.DeferredTask onEnd) {
        if (slidingLayer == null) {
            return;
        }
        ValueAnimator running = slideAnimator;
        if (running != null) {
            slideAnimator = null;
            running.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(slidingLayer.getTranslationY(), target).setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator(1.6F));
        animator.addUpdateListener(new ValueUpdateListener(this, direction));
        animator.addListener(new AnimatorEndListener(this, animator, onEnd));
        slideAnimator = animator;
        animator.start();
    }

    /**
     * Retries after a playback error. While the player still holds this episode, up to 2 quick
     * retries run task 11 after 1.5 s each. Then up to 2 source retries run task 12 after 1.5 s
     * and 3 s. After that showError(reason). refreshOnRetry is set for retryPlayback to read.
     */
    public final void retryConnection(int reason) {
        y.w_2 current = player;
        this.refreshOnRetry = true;
        long quickDelay = 1500L;
        String englishMessage = "Your episode will resume at the same position.";
        String englishTitle = "Reconnecting\u2026";
        if (current != null && isCurrentEpisodePlaying()) {
            int retries = playerRetries;
            if (retries < 2) {
                playerRetries = retries + 1;
                showStatus(true, !TunnelHelper.useEnglish ? "Reconnexion en cours\u2026" : englishTitle,
                        !TunnelHelper.useEnglish ? "Votre \u00e9pisode reprendra au m\u00eame endroit." : englishMessage, false);
                postDelayedAction(1500L, new ControllerTask(this, 11));
                return;
            }
        }
        int retries = this.sourceRetries;
        if (retries < 2) {
            this.sourceRetries = retries + 1;
            showStatus(true, !TunnelHelper.useEnglish ? "Reconnexion en cours\u2026" : englishTitle,
                    !TunnelHelper.useEnglish ? "Votre \u00e9pisode reprendra au m\u00eame endroit." : englishMessage, false);
            postDelayedAction(this.sourceRetries != 1 ? 3000L : quickDelay, new ControllerTask(this, 12));
            return;
        }
        showError(reason);
    }

    /**
     * Copy of the provider's list for the series. No provider, no series or a runtime error gives
     * an empty list, and the error's class name is logged.
     */
    public final ArrayList loadSuggestions() {
        app.compat.PositionListener provider = suggestionsProvider;
        if (provider != null) {
            HighlightSpec current = series;
            if (current != null) {
                try {
                    ArrayList list = provider.suggestionsFor(current);
                    return new ArrayList<>(list);
                } catch (RuntimeException e) {
                    Log.w("GenyPlay", "Suggestions unavailable ".concat(e.getClass().getSimpleName()));
                    return new ArrayList<>();
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Hides the system bars. Before API 30 it uses decor view flags; from 30 on it uses the insets
     * controller, with bars shown briefly on swipe.
     */
    public final void applyImmersive() {
        Dialog current = this.dialog;
        Window window;
        if (current == null) {
            window = null;
        } else {
            window = current.getWindow();
        }
        if (window != null) {
            if (Build.VERSION.SDK_INT < 30) {
                window.getDecorView().setSystemUiVisibility(5894);
                return;
            }
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.systemBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /**
     * Tries the next usable entry of stream.tags at positionMs. Null entries, the url already
     * playing and urls UrlGuard rejects are skipped, each advancing fallbackIndex for good. false
     * when the list is used up or there is no stream.
     */
    public final boolean tryFallback() {
        EditableItem current = stream;
        while (current != null) {
            ArrayList fallbacks = current.tags;
            if (fallbackIndex >= fallbacks.size()) {
                break;
            }
            StringPair source = (StringPair) fallbacks.get(fallbackIndex++);
            if (source != null) {
                String url = source.first;
                if (!url.equals(streamUrl) && UrlGuard.isAllowedUrl(url)) {
                    Log.w("GenyPlay", "Trying fallback host=".concat(hostForDebug(url)));
                    loadStream(url, source.second, positionMs);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the control parts in line with the state. In picture-in-picture everything, the mini
     * line included, is hidden. A status or overlay forces the controls visible unless locked, and
     * hides play/pause. The centre controls hide for a status, the bottom bar for suggestions, and
     * the mini progress line shows only when nothing else is up.
     */
    public final void updateControlsVisibility() {
        View controls = this.controlsLayer;
        if (controls == null) {
            return;
        }
        boolean pip = inPictureInPicture;
        if (pip) {
            controlsVisible = false;
            controls.animate().cancel();
            this.controlsLayer.setVisibility(View.GONE);
            miniProgress.setVisibility(View.GONE);
            return;
        }
        boolean statusShowing = isStatusShowing();
        boolean overlayShowing = isOverlayShowing();
        if ((statusShowing || overlayShowing) && !controlsVisible && !screenLocked) {
            controlsVisible = true;
            this.controlsLayer.animate().cancel();
            this.controlsLayer.setAlpha(1.0F);
            this.controlsLayer.setVisibility(View.VISIBLE);
        }
        playPauseButton.setVisibility(!statusShowing && !overlayShowing ? View.VISIBLE : View.GONE);
        centerControls.setVisibility(statusShowing ? View.GONE : View.VISIBLE);
        bottomBar.setVisibility(isSuggestionsShowing() ? View.GONE : View.VISIBLE);
        miniProgress.setVisibility(!controlsVisible && !statusShowing && !overlayShowing ? View.VISIBLE : View.GONE);
        updateSubtitleLayout();
        updateNextCardMargins();
    }

    /**
     * Maps fitMode to the view's resize mode: 2 gives 3, 3 gives 4, and 1 gives 0. For 0, mode 4
     * is used only for a portrait video in a portrait view when the crop stays within 25%;
     * otherwise 0.
     */
    public final void updateResizeMode() {
        updateSubtitleLayout();
        if (playerView == null) {
            return;
        }
        int fit = this.fitMode;
        int resizeMode = 3;
        if (fit != 2) {
            if (fit != 3) {
                if (fit == 0) {
                    View gesture = this.gestureView;
                    if (gesture != null && videoAspectRatio > 0.0F && gesture.getWidth() > 0 && this.gestureView.getHeight() > 0) {
                        // Zoom portrait videos on portrait screens when the crop stays small.
                        float screenRatio = (float) this.gestureView.getWidth() / this.gestureView.getHeight();
                        // Crop is 1 minus the smaller ratio over the larger. A 1080×2340 view
                        // (0.4615) and a 9:16 video (0.5625) give crop ≈ 0.18, so mode 4.
                        float crop = 1.0F - Math.min(screenRatio, videoAspectRatio) / Math.max(screenRatio, videoAspectRatio);
                        if (videoAspectRatio < 1.0F && screenRatio < 1.0F && crop <= 0.25F) {
                            resizeMode = 4;
                        } else {
                            resizeMode = 0;
                        }
                    } else {
                        resizeMode = 0;
                    }
                } else {
                    resizeMode = 0;
                }
            } else {
                resizeMode = 4;
            }
        }
        playerView.setResizeMode(resizeMode);
    }

    /**
     * Reports down when a loss was recorded, when there is no active network or it lacks
     * capability 12, or when it has neither transport 4 nor capability 16. A runtime error while
     * querying counts as up.
     */
    public final boolean isNetworkDown() {
        if (!networkLost) {
            try {
                ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService("connectivity");
                NetworkCapabilities capabilities = null;
                Network network;
                if (connectivity == null) {
                    network = null;
                } else {
                    network = connectivity.getActiveNetwork();
                }
                if (network != null) {
                    capabilities = connectivity.getNetworkCapabilities(network);
                }
                if (capabilities == null || !capabilities.hasCapability(12)) {
                    return true;
                }
                if (!capabilities.hasTransport(4) && !capabilities.hasCapability(16)) {
                    return true;
                }
            } catch (RuntimeException ignored) {}
            return false;
        }
        return true;
    }

    /**
     * Ended, or E() equal to 4, restarts the episode; otherwise it flips U based on D(). Nothing
     * happens without a player or after a failure.
     */
    public final void togglePlayPause() {
        if (ended) {
            restartEpisode();
            return;
        }
        y.w_2 current = player;
        if (current != null && failureReason == 0) {
            if (current.D()) {
                current.U(false);
                return;
            }
            if (current.E() == 4) {
                restartEpisode();
                return;
            }
            current.U(true);
        }
    }

    /**
     * Stores the system insets and pads the top and bottom bars, the sheet content and the next
     * card with them. Shown suggestions get a task posted on the root layout, since the card
     * layout depends on the insets.
     */
    public final void setInsets(int left, int top, int right, int bottom) {
        insetLeft = left;
        this.insetTop = top;
        insetRight = right;
        insetBottom = bottom;
        View top_ = topBar;
        if (top_ != null) {
            top_.setPadding(dp(6) + left, dp(8) + top, dp(6) + right, dp(28));
        }
        View bottomView = bottomBar;
        if (bottomView != null) {
            bottomView.setPadding(dp(8) + left, dp(36), dp(8) + right, dp(6) + bottom);
        }
        SlidingPanel panel = sheet;
        if (panel != null) {
            panel.bottomInset = bottom;
            View content = panel.contentScroll;
            if (content != null) {
                content.setPadding(0, 0, 0, DrawableUtils.dpToPx(panel.context, 12.0F) + bottom);
            }
        }
        updateNextCardMargins();
        if (isSuggestionsShowing()) {
            View root = rootLayout;
            if (root != null) {
                root.post(new ControllerTask(this, 15));
            }
        }
    }

    /**
     * Bold chip with centred text and an outlined 20 dp rounded background.
     */
    public final TextView createChip() {
        TextView chip = createText(14, -527105, "", true);
        chip.setGravity(17);
        chip.setPadding(dp(16), dp(9), dp(16), dp(9));
        int stroke = dp(1);
        chip.setBackground(DrawableUtils.strokedDrawable(dp(20), -434234839, -13883848, stroke));
        return chip;
    }

    /**
     * Switch row 54 dp high with thumb and track tinted by checked state; ToggleListener passes
     * changes to onChanged.
     */
    public final void addSwitchRow(LinearLayout panel, String title, boolean checked, PlayerOption onChanged) {
        Switch toggle = new Switch(activity);
        toggle.setText(title);
        toggle.setTextColor(-527105);
        toggle.setTextSize(15.0F);
        toggle.setChecked(checked);
        toggle.setTypeface(DrawableUtils.regularTypeface);
        int[][] states = {{android.R.attr.state_checked}, new int[0]};
        toggle.setThumbTintList(new ColorStateList(states, new int[]{-1, -4673336}));
        toggle.setTrackTintList(new ColorStateList(states, new int[]{-7643914, -13883848}));
        toggle.setPadding(dp(20), 0, dp(18), 0);
        toggle.setBackground(DrawableUtils.rippleDrawable(null, 0.0F));
        toggle.setOnCheckedChangeListener(new ToggleListener(0, onChanged));
        panel.addView(toggle, new LinearLayout.LayoutParams(-1, dp(54)));
    }

    /**
     * Rebuilds the track parameters from the player's current ones. It reads captionsOn, dataSaver
     * and lowQualityFallback at call time, so changing them takes effect only after another call,
     * as resetRetryState does for the fallback. Data saver adds the 960 and 1000000 values, and
     * the fallback adds 720 with 1280, or 960 with saver.
     */
    public final void applyTrackParameters(y.w_2 target) {
        l0.k_2 selector = (l0.k_2) target.H();
        l0.j builder = new l0.j(selector);
        builder.j();
        builder.l("fr");
        builder.o(3, !captionsOn());
        builder.c();
        builder.g(Integer.MAX_VALUE);
        boolean saver = this.dataSaver;
        int maxHeight = 960;
        if (saver) {
            builder.h(960, 960);
            builder.g(1000000);
        }
        if (lowQualityFallback) {
            builder.b(2);
            builder.h(720, !this.dataSaver ? 1280 : maxHeight);
        }
        target.X(builder.a());
    }

    /**
     * Picture-in-picture parameters. The ratio is the video's clamped to 0.42–2.38, 0.5625 when
     * unknown, expressed over 1000, so 1.7778 becomes 1778/1000. One action broadcasts the toggle
     * intent to this package, labelled by pipPlaying. The source hint is the player view's visible
     * area when non-empty.
     */
    public final PictureInPictureParams buildPipParams() {
        float ratio = this.videoAspectRatio;
        float clamped = Math.max(0.42F, Math.min(2.38F, !(ratio > 0.0F) ? 0.5625F : ratio));
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(Math.round(clamped * 1000.0F), 1000));
        Intent intent = new Intent("net.calnorix.geny.PIP_TOGGLE").setPackage(activity.getPackageName());
        PendingIntent broadcast = PendingIntent.getBroadcast(activity, 7, intent, 201326592);
        String label;
        if (pipPlaying) {
            label = "Pause";
        } else if (TunnelHelper.useEnglish) {
            label = "Play";
        } else {
            label = "Lecture";
        }
        builder.setActions(Collections.singletonList(new RemoteAction(Icon.createWithResource(activity,
                pipPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play), label, label, broadcast)));
        Rect rect = new Rect();
        View view = playerView;
        if (view != null && view.getGlobalVisibleRect(rect) && !rect.isEmpty()) {
            builder.setSourceRectHint(rect);
        }
        return builder.build();
    }

    /**
     * Keeps the screen on while g() holds, or while autoPlay waits on a fetch, a pending action or
     * E() equal to 2. A user pause, release, a failure or the end turns it off. The window flag
     * changes only when the decision does.
     */
    public final void updateKeepScreenOn() {
        y.w_2 current = player;
        ResolveTask request = activeRequest;
        boolean keepOn = true;
        boolean loading = !(request == null && pendingAction == null && (current == null || current.E() != 2));
        boolean playing = current != null && current.g();
        if (userPaused || released || failureReason != 0 || ended || !playing && (!autoPlay || !loading)) {
            keepOn = false;
        }
        Dialog currentDialog = this.dialog;
        if (currentDialog != null && currentDialog.getWindow() != null && keepOn != this.keepScreenOn) {
            this.keepScreenOn = keepOn;
            if (keepOn) {
                this.dialog.getWindow().addFlags(128);
                return;
            }
            this.dialog.getWindow().clearFlags(128);
        }
    }

    /**
     * Source id of the series, or "" when unknown; releaseStream skips eviction then.
     */
    public final String sourceKey() {
        HighlightSpec current = series;
        if (current != null) {
            String key = current.sourceId;
            if (key != null) {
                return key;
            }
        }
        return "";
    }

    /**
     * Places the next card 12 dp above the bottom bar while controls show, else 12 + 28 dp up, and
     * 16 dp plus the right inset from the edge. A 120 px bar at density 2 gives a bottom margin of
     * 144 px.
     */
    public final void updateNextCardMargins() {
        View card = this.nextCard;
        if (card != null && card.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.nextCard.getLayoutParams();
            View bottomView;
            int height;
            if (controlsVisible && (bottomView = bottomBar) != null && bottomView.getHeight() > 0) {
                height = bottomBar.getHeight();
            } else {
                height = dp(28);
            }
            int bottomMargin = dp(12) + height;
            if (layoutParams.bottomMargin != bottomMargin || layoutParams.rightMargin != dp(16) + insetRight) {
                layoutParams.rightMargin = dp(16) + insetRight;
                layoutParams.bottomMargin = bottomMargin;
                this.nextCard.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * In picture-in-picture, new parameters are pushed only when the playing state flips. The
     * on-screen button shows pause when D() holds, E() is not 4 and the episode is neither ended
     * nor failed. It pops from 0.82 to full size with an overshoot only when the icon changes.
     */
    public final void updatePlayPauseIcon() {
        boolean pip = inPictureInPicture;
        boolean showPause = false;
        if (pip) {
            y.w_2 current = player;
            boolean playing;
            if (current != null && current.D() && !ended && failureReason == 0) {
                playing = true;
            } else {
                playing = false;
            }
            if (playing != pipPlaying) {
                pipPlaying = playing;
                try {
                    activity.setPictureInPictureParams(buildPipParams());
                } catch (IllegalStateException | IllegalArgumentException ignored) {}
            }
        }
        if (playPauseButton != null) {
            y.w_2 current = player;
            if (current != null && current.D() && current.E() != 4 && !ended && failureReason == 0) {
                showPause = true;
            }
            if (showPause != playIconShowsPause) {
                playIconShowsPause = showPause;
                playPauseButton.setImageDrawable(new IconDrawable(showPause ? 3 : 2, -527105));
                playPauseButton.setContentDescription(showPause ? "Pause" : TunnelHelper.useEnglish ? "Play" : "Lecture");
                playPauseButton.setScaleX(0.82F);
                playPauseButton.setScaleY(0.82F);
                playPauseButton.animate().scaleX(1.0F).scaleY(1.0F).setDuration(240L).setInterpolator(new OvershootInterpolator(2.5F))
                        .start();
                return;
            }
        }
    }

    /**
     * The field is cleared even when nothing was queued.
     */
    public final void cancelPendingAction() {
        ConditionalRunnable action = pendingAction;
        if (action != null) {
            handler.removeCallbacks(action);
        }
        pendingAction = null;
    }

    /**
     * Follows the finger. The layer moves by offset, and the neighbour preview sits one view
     * height below for the next episode or above for the previous, so both move together. Height
     * 2000, offset -600 and direction 1 put the preview at 1400. No neighbour, zero offset or an
     * unmeasured view hides the preview.
     */
    public final void onSlide(float offset, int direction) {
        View layer = slidingLayer;
        if (layer != null && gestureView != null && previewLayer != null) {
            layer.setTranslationY(offset);
            float height = gestureView.getHeight();
            ListItem target;
            if (direction == 0) {
                target = null;
            } else {
                target = episodeAtOffset(direction);
            }
            if (target != null && offset != 0.0F && !(height <= 0.0F)) {
                previewEpisodeTitle.setText(episodeLabel(target));
                TextView seriesView = previewSeriesTitle;
                HighlightSpec current = series;
                seriesView.setText(current == null ? "" : current.title);
                previewLayer.setVisibility(View.VISIBLE);
                previewLayer.setTranslationY(offset + (direction <= 0 ? -height : height));
                return;
            }
            previewLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels the pending action, the queued retry, the active fetch and the preload fetch.
     */
    public final void cancelPendingLoads() {
        cancelPendingAction();
        handler.removeCallbacks(retryRunnable);
        ResolveTask request = activeRequest;
        if (request != null) {
            request.cancel();
            activeRequest = null;
        }
        ResolveTask preload = preloadRequest;
        if (preload != null) {
            preload.cancel();
            preloadRequest = null;
        }
    }

    /**
     * Plays a url for the current stream. It ensures a player, drops any preload, resets the
     * first-frame and stall tracking, and shows the loading status. It then hands a single media
     * source and the start position (negative becomes 0) to S, sets U from autoPlay and the user's
     * pause, calls N and starts the progress tick. Nothing happens without a player, stream,
     * episode or url.
     */
    public final void loadStream(String url, String mimeType, long startMs) {
        y.w_2 created = createPlayer();
        if (created != null && stream != null && episode != null && url != null) {
            cancelPendingAction();
            ResolveTask preload = preloadRequest;
            if (preload != null) {
                preload.cancel();
                preloadRequest = null;
            }
            preloadedEpisode = null;
            preloadedStream = null;
            preloadUrl = "";
            preloadMimeType = "";
            streamUrl = url;
            // The stored mime type is the guessed one, so later reloads from streamUrl and
            // streamMimeType reuse it.
            streamMimeType = guessMimeType(url, mimeType);
            long now = SystemClock.elapsedRealtime();
            this.firstFrameRendered = false;
            readyAt = 0L;
            stallStartedAt = 0L;
            stallReported = false;
            loadStartedAt = now;
            firstFrameLatency = -1L;
            lastFailureNote = null;
            failureReason = 0;
            ended = false;
            showStatus(true, TunnelHelper.useEnglish ? "Loading video\u2026" : "Chargement de la vid\u00e9o\u2026",
                    TunnelHelper.useEnglish ? "Playback resumes at the same position." : "La lecture reprend au m\u00eame endroit.", false);
            i0.a_2 source = buildMediaSource(stream, url, streamMimeType, episode.subtitle);
            long start = Math.max(0L, startMs);
            y.w_2 impl = (y.w_2) created;
            impl.g0();
            List sources = Collections.singletonList(source);
            impl.g0();
            impl.S(sources, 0, start, false);
            impl.U(autoPlay && !userPaused);
            impl.N();
            scheduleProgressTick();
            updateKeepScreenOn();
        }
    }

    /**
     * For dubbed series only an explicit override turns captions on; otherwise the saved
     * preference decides.
     */
    public final boolean captionsOn() {
        HighlightSpec current = series;
        if (current != null && current.dubbed) {
            return Boolean.TRUE.equals(captionsOverride);
        }
        return captionsEnabled;
    }

    /**
     * Chip in bold with a filled background when selected, outlined otherwise; selection is also
     * announced.
     */
    public final TextView createChoiceChip(String text, boolean selected) {
        TextView chip = createText(14, selected ? -1 : -527105, text, selected);
        chip.setGravity(17);
        chip.setSingleLine();
        GradientDrawable background;
        if (selected) {
            background = DrawableUtils.roundedGradient(dp(24));
        } else {
            int stroke = dp(1);
            background = DrawableUtils.strokedDrawable(dp(24), -14804439, -13883848, stroke);
        }
        chip.setBackground(DrawableUtils.rippleDrawable(background, dp(24)));
        chip.setContentDescription(new StringBuilder().append(text)
                .append(selected ? TunnelHelper.useEnglish ? ", selected" : ", s\u00e9lectionn\u00e9" : "").toString());
        return chip;
    }

    /**
     * Filled pill button at least 48 dp high with an optional start icon.
     */
    public final Button createPrimaryButton(String label, int iconResId) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextColor(-1);
        button.setTextSize(15.0F);
        button.setAllCaps(false);
        button.setTypeface(DrawableUtils.mediumTypeface);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(22), 0, dp(24), 0);
        button.setStateListAnimator(null);
        button.setBackground(DrawableUtils.rippleDrawable(DrawableUtils.roundedGradient(dp(26)), dp(26)));
        setButtonIcon(button, iconResId);
        return button;
    }

    /**
     * Single-choice sheet. The selected row is tinted and gets a check icon, and
     * DialogClickListener3 receives onSelect, the row index and backAction.
     */
    public final void showOptionDialog(String title, String[] options, int selected, OnSelectListener onSelect, Runnable backAction) {
        if (isPlayerActive() && sheet != null) {
            LinearLayout panel = createVerticalPanel();
            int index = 0;
            while (index < options.length) {
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(16);
                row.setPadding(dp(20), 0, dp(16), 0);
                row.setBackground(DrawableUtils.rippleDrawable(null, 0.0F));
                TextView label = createText(15, index == selected ? -4160260 : -527105, options[index], index == selected);
                label.setSingleLine();
                label.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0F));
                if (index == selected) {
                    row.addView(createIcon(17, -4160260), new LinearLayout.LayoutParams(dp(22), dp(22)));
                }
                row.setContentDescription(new StringBuilder().append(options[index])
                        .append(index == selected ? TunnelHelper.useEnglish ? ", selected" : ", s\u00e9lectionn\u00e9" : "").toString());
                row.setOnClickListener(new DialogClickListener3(this, onSelect, index, backAction, 0));
                panel.addView(row, new LinearLayout.LayoutParams(-1, dp(52)));
                index++;
            }
            sheet.showPanel(title, panel, backAction);
            handler.removeCallbacks(hideControlsRunnable);
        }
    }

    /**
     * Refreshes the seek bar, time label, mini line, buffering spinner, play icon and next-episode
     * countdown. Player position, duration and buffer are used only when it holds this episode,
     * otherwise the stored values. The seek bar and label update only while controls are visible
     * and no drag is in progress.
     */
    public final void updateProgressUi() {
        if (seekBarView != null) {
            y.w_2 current = player;
            boolean onEpisode;
            if (current != null && isCurrentEpisodePlaying()) {
                onEpisode = true;
            } else {
                onEpisode = false;
            }
            long position;
            if (onEpisode) {
                position = Math.max(0L, current.w());
            } else {
                position = positionMs;
            }
            long duration = onEpisode ? clampToInt(current.B()) : durationMs;
            long buffered = onEpisode ? Math.max(0L, current.p()) : 0L;
            if (controlsVisible) {
                PlaybackSeekBar bar = seekBarView;
                bar.duration = Math.max(0L, duration);
                bar.bufferedPosition = Math.max(0L, buffered);
                if (!bar.dragging) {
                    bar.position = Math.max(0L, position);
                }
                bar.invalidate();
                if (!seekBarView.dragging) {
                    timeLabel.setText(new StringBuilder().append(DrawableUtils.formatDuration(position)).append(" / ")
                            .append(duration > 0L ? DrawableUtils.formatDuration(duration) : "--:--").toString());
                }
            }
            ProgressBarView line = miniProgress;
            float fraction;
            if (duration > 0L) {
                // An unknown duration gives 0, and a NaN or infinite fraction is treated as 0.
                fraction = (float) position / duration;
            } else {
                fraction = 0.0F;
            }
            float clamped;
            if (Float.isFinite(fraction)) {
                clamped = Math.max(0.0F, Math.min(1.0F, fraction));
            } else {
                clamped = 0.0F;
            }
            // The mini line redraws only when the change moves it at least half a pixel; at 1000
            // px wide that is a change of 0.0005.
            if (!(Math.abs(clamped - line.progress) * line.getWidth() < 0.5F)) {
                line.progress = clamped;
                line.invalidate();
            }
            boolean buffering;
            // Buffering counts only while the player is on this episode, E() is 2, and no status
            // or overlay covers the spinner.
            if (onEpisode && current.E() == 2 && !isStatusShowing() && !isOverlayShowing()) {
                buffering = true;
            } else {
                buffering = false;
            }
            long now = SystemClock.uptimeMillis();
            if (!buffering) {
                bufferingSince = 0L;
            } else if (bufferingSince == 0L) {
                bufferingSince = now;
            }
            // Show the spinner only for stalls longer than 350 ms.
            bufferingBar.setVisibility(buffering && now - bufferingSince >= 350L ? View.VISIBLE : View.GONE);
            updatePlayPauseIcon();
            if (nextCard != null) {
                ListItem next = episodeAtOffset(1);
                long remaining = duration - position;
                // The card shows in the last 5 s of an episode longer than 15 s, while D() holds
                // with auto-next on. It stays hidden if dismissed, locked, or during a status,
                // slide, seek drag or open sheet.
                if (current != null && next != null && this.autoNext && !nextCardDismissed && !ended && failureReason == 0 && !screenLocked
                        && isCurrentEpisodePlaying() && duration > 15000L && remaining > 0L && remaining <= 5000L && current.D()
                        && !isStatusShowing() && !slideInProgress && !seekBarView.dragging) {
                    SlidingPanel panel = sheet;
                    if (panel == null || !panel.visible) {
                        // 3200 ms left shows "4 s" and a ring at 0.64; the ring redraws only when
                        // value or label change.
                        int seconds = (int) Math.max(1.0, Math.ceil(remaining / 1000.0));
                        ProgressRing2 ring = countdownRing;
                        String label = String.valueOf(seconds);
                        float progress = Math.max(0.0F, Math.min(1.0F, remaining / 5000.0F));
                        if (progress != ring.progress || !label.equals(ring.label)) {
                            ring.progress = progress;
                            ring.label = label;
                            ring.invalidate();
                        }
                        nextCountdownText.setText(new StringBuilder().append(TunnelHelper.useEnglish ? "Next episode in " : "\u00c9pisode suivant dans ")
                                .append(seconds).append(" s").toString());
                        nextEpisodeTitle.setText(episodeLabel(next));
                        if (!nextCardShown) {
                            nextCardShown = true;
                            updateNextCardMargins();
                            nextCard.animate().cancel();
                            nextCard.setVisibility(View.VISIBLE);
                            nextCard.setAlpha(0.0F);
                            // Slides in from 28 dp to the right while fading in over 260 ms, once
                            // per showing.
                            nextCard.setTranslationX(dp(28));
                            nextCard.animate().alpha(1.0F).translationX(0.0F).setDuration(260L)
                                    .setInterpolator(new DecelerateInterpolator()).start();
                        }
                        return;
                    }
                }
                hideNextCard();
                return;
            }
        }
    }

    /**
     * Lists the player's type-2 track groups with size and bitrate, plus Automatic, and marks the
     * overridden track. With at most one track and quality items on the stream, it lists those
     * items instead, handled by i0.QualityPicker. Without a player it only shows a toast.
     */
    public final void showQualityPicker(ControllerTask backAction) {
        if (player == null) {
            showToast(TunnelHelper.useEnglish ? "Quality options appear after loading."
                    : "Les qualit\u00e9s appara\u00eetront apr\u00e8s le chargement.");
            return;
        }
        ArrayList overrides = new ArrayList<>();
        ArrayList labels = new ArrayList<>();
        boolean english = TunnelHelper.useEnglish;
        String automatic = "Automatic";
        labels.add(english ? "Automatic" : "Automatique");
        overrides.add(null);
        r.e1_2 parameters = player.H();
        UnmodifiableListIterator groups = player.z().a.listIterator(0);
        int selected = 0;
        while (groups.hasNext()) {
            r.f1_2 group = (r.f1_2) groups.next();
            r.a1_2 trackGroup = group.b;
            if (trackGroup.c != 2) {
                continue;
            }
            r.b1_2 override = (r.b1_2) parameters.v.get(trackGroup);
            for (int track = 0; track < group.a; track++) {
                if (group.a(track)) {
                    r.s_2 format = group.b.d[track];
                    StringBuilder builder;
                    int last;
                    // With w=1920, x=1080 and k=2500000 the row reads "1080p · 1920 × 1080 · 2.5
                    // Mb/s"; without a size it reads "Quality 1".
                    if (format.x > 0 && format.w > 0) {
                        builder = new StringBuilder();
                        builder.append(Math.min(format.x, format.w));
                        builder.append("p \u00b7 ");
                        builder.append(format.w);
                        builder.append(" \u00d7 ");
                        last = format.x;
                    } else {
                        builder = new StringBuilder();
                        builder.append(TunnelHelper.useEnglish ? "Quality" : "Qualit\u00e9");
                        builder.append(" ");
                        last = track + 1;
                    }
                    String label = builder.append(last).toString();
                    if (format.k > 0) {
                        label = label + String.format(Locale.ROOT, " \u00b7 %.1f Mb/s", Float.valueOf(format.k / 1E06F));
                    }
                    // The selected index is the position this row will take, so it lines up with
                    // labels.
                    if (override != null && override.b.contains(track)) {
                        selected = overrides.size();
                    }
                    labels.add(label);
                    overrides.add(new r.b1_2(group.b, track));
                }
            }
        }
        int size = overrides.size();
        String videoQuality = "Video quality";
        // With a single player track, offer the source's own quality variants instead.
        if (size <= 2) {
            EditableItem info = stream;
            if (info != null && !info.items.isEmpty()) {
                EditableItem source = stream;
                ArrayList options = new ArrayList<>(source.items);
                ArrayList optionLabels = new ArrayList<>();
                optionLabels.add(!TunnelHelper.useEnglish ? "Automatique" : automatic);
                int optionCount = options.size();
                int current = 0;
                int index = 0;
                while (index < optionCount) {
                    Object item = options.get(index);
                    index++;
                    LinkEntry option = (LinkEntry) item;
                    // The current url counts as a manual pick only when it is not pickStream's
                    // automatic choice; otherwise Automatic stays selected.
                    if (option.url.equals(streamUrl) && !option.url.equals(pickStream(source)[0])) {
                        current = optionLabels.size();
                    }
                    optionLabels.add(option.label);
                }
                showOptionDialog(!TunnelHelper.useEnglish ? "Qualit\u00e9 vid\u00e9o" : videoQuality,
                        (String[]) optionLabels.toArray(new String[0]), current, new i0.QualityPicker(this, source, options), backAction);
                return;
            }
        }
        // The single-quality toast appears only with data saver on.
        if (overrides.size() <= 2 && dataSaver) {
            showToast(TunnelHelper.useEnglish ? "The source provides a single quality." : "Qualit\u00e9 unique fournie par la source.");
        }
        showOptionDialog(!TunnelHelper.useEnglish ? "Qualit\u00e9 vid\u00e9o" : videoQuality, (String[]) labels.toArray(new String[0]), selected,
                new app.core.support.DispatchingCallback(this, overrides, 9), backAction);
    }

    /**
     * Releases the player. The field is cleared first so nothing in this class reaches it during
     * teardown. The view is unbound and frame and stall tracking are reset. The player's own
     * release steps then run in order: listeners are stopped, its device-id listener is
     * unregistered on API 34 and later, and its surface is released.
     */
    public final void releasePlayer() {
        y.w_2 current = player;
        player = null;
        app.widget.VideoPlayerView view = playerView;
        if (view != null) {
            view.setPlayer(null);
        }
        firstFrameRendered = false;
        readyAt = 0L;
        stallReported = false;
        if (current != null) {
            StringBuilder builder = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(current))).append(" [AndroidXMedia3/1.11.1] [")
                    .append(u.k0_2.a).append("] [");
            String registered;
            synchronized (r.g0_2.class) {
                registered = r.g0_2.b;
            }
            u.a_2.k("ExoPlayerImpl", builder.append(registered).append("]").toString());
            current.g0();
            current.x.b(false);
            current.y_3.b(false);
            current.z_3.a(false);
            y.w_2.DeviceIdListener deviceIdHolder = current.D;
            if (deviceIdHolder != null && Build.VERSION.SDK_INT >= 34) {
                Context context = (Context) ((WeakReference) deviceIdHolder.f).get();
                if (context != null) {
                    context.unregisterDeviceIdChangeListener((IntConsumer) deviceIdHolder.g);
                }
            }
            u.b0_2 volumeHelper = current.C;
            volumeHelper.f.f();
            volumeHelper.a.O(volumeHelper.b);
            y.d0_2 internal = current.l;
            boolean releasedCleanly;
            // When the internal release does not confirm through the condition, listeners get
            // event 10 before they are cleared.
            if (!internal.O && internal.m.getThread().isAlive()) {
                internal.O = true;
                u.f_2 condition = new u.f_2(internal.t);
                internal.k.c(7, condition).b();
                releasedCleanly = condition.b(internal.y_3);
            } else {
                releasedCleanly = true;
            }
            if (!releasedCleanly) {
                current.m.e(10, new w0.c_2(3));
            }
            current.m.d();
            current.j.f();
            current.t_3.b(current.r_3);
            y.x0_2 info = current.p0;
            if (info.p) {
                current.p0 = info.a();
            }
            y.x0_2 idle = y.w_2.J(current.p0, 1);
            current.p0 = idle;
            y.x0_2 reset = idle.c(idle.b);
            current.p0 = reset;
            reset.q = reset.s;
            current.p0.r_3 = 0L;
            z.f_2 analytics = current.r_3;
            u.f0_2 analyticsHandler = analytics.h;
            analyticsHandler.getClass();
            analyticsHandler.e(new a0.f_2(26, analytics));
            current.Q();
            Surface surface = current.V;
            if (surface != null) {
                surface.release();
                current.V = null;
            }
            current.f0 = t.c_2.c;
            current.j0 = true;
            if (!current.p0.a.p()) {
                y.x0_2 state = current.p0;
                boolean found = state.a.b(state.b.a) != -1;
                Locale locale = Locale.US;
                Object[] args = new Object[3];
                y.x0_2 latest = current.p0;
                args[0] = latest.b.a;
                args[1] = latest.a.getClass().getName();
                args[2] = current.p0.a.o();
                s2.a_2.s(String.format(locale, "periodUid %s not found in timeline %s with size %d", args), found);
            }
        }
    }

    /**
     * Lists selectable tracks of trackType with Automatic first. Labels fall back from b to d to
     * "Track N", where N is the row number. When there are none it shows a toast. WifiTask applies
     * the chosen entry.
     */
    public final void showTrackPicker(int trackType, Runnable backAction) {
        if (player == null) {
            showToast(TunnelHelper.useEnglish ? "Tracks appear after loading." : "Les pistes appara\u00eetront apr\u00e8s le chargement.");
            return;
        }
        ArrayList overrides = new ArrayList<>();
        ArrayList labels = new ArrayList<>();
        labels.add(TunnelHelper.useEnglish ? "Automatic" : "Automatique");
        overrides.add(null);
        r.e1_2 parameters = player.H();
        UnmodifiableListIterator groups = player.z().a.listIterator(0);
        int selected = 0;
        while (groups.hasNext()) {
            r.f1_2 group = (r.f1_2) groups.next();
            r.a1_2 trackGroup = group.b;
            if (trackGroup.c == trackType) {
                r.b1_2 override = (r.b1_2) parameters.v.get(trackGroup);
                for (int track = 0; track < group.a; track++) {
                    if (group.a(track)) {
                        r.s_2 format = group.b.d[track];
                        String label = format.b;
                        if (label == null) {
                            label = format.d;
                            if (label == null) {
                                label = new StringBuilder().append(TunnelHelper.useEnglish ? "Track" : "Piste").append(" ")
                                        .append(overrides.size()).toString();
                            }
                        }
                        if (override != null && override.b.contains(track)) {
                            selected = overrides.size();
                        }
                        labels.add(label);
                        overrides.add(new r.b1_2(group.b, track));
                    }
                }
            }
        }
        if (overrides.size() == 1) {
            showToast(TunnelHelper.useEnglish ? "This video provides no alternate tracks."
                    : "Aucune piste alternative n\u2019est fournie par cette vid\u00e9o.");
            return;
        }
        showOptionDialog(trackType == 1 ? TunnelHelper.useEnglish ? "Audio track" : "Piste audio" : TunnelHelper.useEnglish ? "Subtitles" : "Sous-titres",
                (String[]) labels.toArray(new String[0]), selected, new WifiTask(this, trackType, overrides), backAction);
    }

    /**
     * Clears every tracked poster through the loader, then forgets the views; without a loader
     * only the list is emptied.
     */
    public final void recyclePosters() {
        ImageLoader loader = posterLoader;
        ArrayList views = posterViews;
        if (loader != null) {
            int size = views.size();
            int index = 0;
            while (index < size) {
                Object item = views.get(index);
                index++;
                ImageView view = (ImageView) item;
                posterLoader.clearImage(view);
            }
        }
        views.clear();
    }

    /**
     * Runs task 1 at once on the main thread, else posts it there.
     */
    public final void postRefresh() {
        runOnMain(new ControllerTask(this, 1));
    }

    /**
     * Dubbed series keep the choice for the session only; others persist it as the captions
     * preference.
     */
    public final void setCaptionsEnabled(boolean enabled) {
        HighlightSpec current = series;
        if (current != null && current.dubbed) {
            captionsOverride = enabled;
            return;
        }
        this.captionsEnabled = enabled;
        prefs.edit().putBoolean("captions", enabled).apply();
    }

    /**
     * Ends the session. It saves progress, bumps the generations so isLoadCurrent rejects late
     * results, cancels fetches and timers, releases the player and closes the sheet and poster
     * loader. It unregisters the network callback and the picture-in-picture receiver, removes the
     * layout from the activity window, and dismisses the dialog. Finally it clears episode state
     * and many view references. onClose runs only when a dialog existed, so a second call does not
     * run it again.
     */
    public final void release() {
        boolean hadDialog = this.dialog != null;
        saveProgress(true);
        loadGeneration += 1L;
        episodeGeneration += 1L;
        cancelPendingLoads();
        UpdateTask ticker = progressTicker;
        Handler mainHandler = handler;
        mainHandler.removeCallbacks(ticker);
        mainHandler.removeCallbacks(retryRunnable);
        endSpeedBoost();
        resetSlide();
        setFullscreen(false);
        mainHandler.removeCallbacks(progressUpdater);
        mainHandler.removeCallbacks(hideControlsRunnable);
        mainHandler.removeCallbacks(hideLockRunnable);
        mainHandler.removeCallbacks(hideToastRunnable);
        mainHandler.removeCallbacks(suggestionTimeout);
        suggestionPending = false;
        releasePlayer();
        SlidingPanel panel = sheet;
        if (panel != null) {
            panel.dismiss();
        }
        posterViews.clear();
        suggestions = new ArrayList<>();
        seriesKey = "";
        viewportKey = "";
        ImageLoader loader = posterLoader;
        if (loader != null) {
            loader.close();
            posterLoader = null;
        }
        lastPosterUrl = "";
        if (networkCallback != null) {
            try {
                ((ConnectivityManager) activity.getSystemService("connectivity")).unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {}
            networkCallback = null;
        }
        unregisterPipReceiver();
        View root = rootLayout;
        // In picture-in-picture the root layout sits in the activity window and is removed there;
        // otherwise it goes with the dialog.
        if (inPictureInPicture && root != null && root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        inPictureInPicture = false;
        Dialog closing = this.dialog;
        this.dialog = null;
        if (closing != null) {
            // The listener is removed before dismissing, so the dismissal does not trigger
            // whatever it was set to do.
            closing.setOnDismissListener(null);
            closing.dismiss();
        }
        episode = null;
        series = null;
        episodes.clear();
        stream = null;
        durationMs = 0;
        positionMs = 0;
        preloadedEpisode = null;
        preloadedStream = null;
        preloadUrl = "";
        preloadMimeType = "";
        streamMimeType = "";
        streamUrl = "";
        savedEpisodeId = null;
        savedDuration = -1;
        savedPosition = -1;
        failureReason = 0;
        sleepTimerEndsAt = 0L;
        this.keepScreenOn = false;
        ended = false;
        screenLocked = false;
        currentNetwork = null;
        networkValidated = false;
        networkLost = false;
        playerView = null;
        gestureView = null;
        statusLayer = null;
        endOverlay = null;
        suggestionsLayer = null;
        sheet = null;
        controlsLayer = null;
        rootLayout = null;
        slidingLayer = null;
        nextCard = null;
        previewLayer = null;
        lockOverlay = null;
        nextCardShown = false;
        controlsVisible = false;
        videoAspectRatio = 0.0F;
        if (hadDialog) {
            ActionRunnable callback = onClose;
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Rebuilds the suggestion screen for the current size: a header with the finished-series line
     * and "Watch next", replay and close buttons, and a horizontal row of poster cards. Landscape
     * puts the buttons beside the header; portrait adds a check badge above and puts the buttons
     * below the cards.
     */
    public final void buildSuggestions() {
        ViewGroup layer = this.suggestionsLayer;
        if (layer == null) {
            return;
        }
        recyclePosters();
        layer.removeAllViews();
        viewportKey = computeViewportKey();
        DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
        View gesture = this.gestureView;
        int width;
        if (gesture != null && gesture.getWidth() > 0) {
            width = this.gestureView.getWidth();
        } else {
            width = displayMetrics.widthPixels;
        }
        View gestureForHeight = this.gestureView;
        int height;
        if (gestureForHeight != null && gestureForHeight.getHeight() > 0) {
            height = this.gestureView.getHeight();
        } else {
            height = displayMetrics.heightPixels;
        }
        boolean landscape;
        if (width > height) {
            landscape = true;
        } else {
            landscape = false;
        }
        int margin = dp(20);
        int usableWidth = width - insetLeft - insetRight;
        int usableHeight = height - insetTop - insetBottom;
        // Card width is min((h−196dp)/1.5, (w−40dp)/4.6) in landscape and min((w−20dp)/2.7,
        // (h−330dp)/1.5) in portrait, clamped to 72–150 dp. A 1080×2340 portrait view at density 3
        // with no insets gives min(378, 900) = 378 px.
        int fittedWidth = landscape ? Math.min(Math.round((usableHeight - dp(196)) / 1.5F), Math.round((usableWidth - margin * 2) / 4.6F))
                : Math.min(Math.round((usableWidth - margin) / 2.7F), Math.round((usableHeight - dp(330)) / 1.5F));
        int cardWidth = Math.max(dp(72), Math.min(dp(150), fittedWidth));
        LinearLayout content = createColumn(landscape ? 8388611 : 1);
        content.setPadding(insetLeft, dp(landscape ? 58 : 64) + insetTop, insetRight, dp(landscape ? 10 : 16) + insetBottom);
        LinearLayout header = createColumn(landscape ? 8388611 : 1);
        if (!landscape) {
            View check = createIcon(17, -527105);
            check.setPadding(dp(9), dp(9), dp(9), dp(9));
            check.setBackground(DrawableUtils.roundedGradient(dp(20)));
            header.addView(check, new LinearLayout.LayoutParams(dp(40), dp(40)));
        }
        HighlightSpec current = series;
        String rawTitle;
        String seriesName;
        if (current != null && (rawTitle = current.title) != null) {
            seriesName = rawTitle.trim();
        } else {
            seriesName = "";
        }
        String heading;
        if (seriesName.isEmpty()) {
            heading = TunnelHelper.useEnglish ? "You finished the series" : "Vous avez termin\u00e9 la s\u00e9rie";
        } else {
            String french = "Vous avez termin\u00e9 \u00ab\u00a0" + seriesName + "\u00a0\u00bb";
            heading = "You finished \u201c" + seriesName + "\u201d";
            if (!TunnelHelper.useEnglish) {
                heading = french;
            }
        }
        TextView headingView = createText(13, -5660232, heading, false);
        headingView.setSingleLine();
        headingView.setEllipsize(TextUtils.TruncateAt.END);
        headingView.setGravity(landscape ? 8388611 : 1);
        headingView.setPadding(0, landscape ? 0 : dp(12), 0, 0);
        header.addView(headingView, new LinearLayout.LayoutParams(-1, -2));
        TextView watchNext = createText(22, -527105, TunnelHelper.useEnglish ? "Watch next" : "\u00c0 voir ensuite", true);
        watchNext.setGravity(landscape ? 8388611 : 1);
        watchNext.setPadding(0, dp(4), 0, 0);
        watchNext.setAccessibilityLiveRegion(1);
        if (Build.VERSION.SDK_INT >= 28) {
            watchNext.setAccessibilityHeading(true);
        }
        header.addView(watchNext, new LinearLayout.LayoutParams(-1, -2));
        Button replayButton = createButton(TunnelHelper.useEnglish ? "Watch again" : "Revoir");
        setButtonIcon(replayButton, 13);
        replayButton.setContentDescription(TunnelHelper.useEnglish ? "Watch the last episode again" : "Revoir le dernier \u00e9pisode");
        replayButton.setOnClickListener(new ActionClickListener3(this, 6));
        View closeButton = createButton(TunnelHelper.useEnglish ? "Close" : "Fermer");
        closeButton.setContentDescription(TunnelHelper.useEnglish ? "Close the player" : "Fermer le lecteur");
        closeButton.setOnClickListener(new ActionClickListener3(this, 7));
        if (landscape) {
            LinearLayout headerRow = new LinearLayout(this.activity);
            headerRow.setGravity(16);
            headerRow.setPadding(margin, 0, margin, 0);
            headerRow.addView(header, new LinearLayout.LayoutParams(0, -2, 1.0F));
            LinearLayout.LayoutParams replayParams = new LinearLayout.LayoutParams(-2, dp(48));
            replayParams.leftMargin = dp(12);
            headerRow.addView(replayButton, replayParams);
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-2, dp(48));
            closeParams.leftMargin = dp(8);
            headerRow.addView(closeButton, closeParams);
            content.addView(headerRow, new LinearLayout.LayoutParams(-1, -2));
        } else {
            header.setPadding(margin, 0, margin, 0);
            content.addView(header, new LinearLayout.LayoutParams(-1, -2));
        }
        HorizontalScrollView scroller = new HorizontalScrollView(this.activity);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setOverScrollMode(2);
        scroller.setFillViewport(true);
        scroller.setClipToPadding(false);
        scroller.setPadding(margin, 0, margin, 0);
        LinearLayout cards = new LinearLayout(this.activity);
        cards.setGravity(landscape ? 8388611 : 1);
        for (int index = 0; index < suggestions.size(); index++) {
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardWidth, -2);
            if (index > 0) {
                cardParams.leftMargin = dp(12);
            }
            PendingItemRequest suggestion = (PendingItemRequest) suggestions.get(index);
            HighlightSpec item = suggestion.item;
            LinearLayout card = createColumn(0);
            FrameLayout cover = new FrameLayout(this.activity);
            cover.setBackground(DrawableUtils.solidDrawable(dp(12), -14804439));
            cover.setClipToOutline(true);
            ImageView poster = new ImageView(this.activity);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setImportantForAccessibility(2);
            cover.addView(poster, new FrameLayout.LayoutParams(-1, -1));
            boolean dubbed = item.dubbed;
            if (dubbed || item.subtitled) {
                // Dubbed items get a "VF" badge, otherwise subtitled ones get "VOSTFR"; neither
                // gives no badge.
                TextView badge = createText(10, -527105, dubbed ? "VF" : "VOSTFR", true);
                badge.setPadding(dp(6), dp(3), dp(6), dp(3));
                badge.setBackground(item.dubbed ? DrawableUtils.roundedGradient(dp(6)) : DrawableUtils.solidDrawable(dp(6), -651418056));
                badge.setImportantForAccessibility(2);
                ViewGroup.MarginLayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, 8388659);
                badgeParams.setMargins(dp(6), dp(6), 0, 0);
                cover.addView(badge, badgeParams);
            }
            // Covers are 2:3, height 1.5 × width.
            card.addView(cover, new LinearLayout.LayoutParams(cardWidth, Math.round(cardWidth * 1.5F)));
            String itemTitle = item.title;
            String name;
            if (itemTitle != null && !itemTitle.trim().isEmpty()) {
                name = item.title.trim();
            } else if (TunnelHelper.useEnglish) {
                name = "Series";
            } else {
                name = "S\u00e9rie";
            }
            TextView nameView = createText(13, -527105, name, true);
            nameView.setMaxLines(landscape ? 1 : 2);
            TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
            nameView.setEllipsize(end);
            nameView.setPadding(dp(2), dp(7), dp(2), 0);
            nameView.setImportantForAccessibility(2);
            card.addView(nameView, new LinearLayout.LayoutParams(-1, -2));
            String subtitle;
            // The subtitle prefers resuming at the recorded episode, then the next release time,
            // then a category label, then an episode count above 1; otherwise it is empty and
            // omitted.
            if (suggestion.source != null) {
                StringBuilder builder = new StringBuilder()
                        .append(TunnelHelper.useEnglish ? "Resume \u00b7 ep. " : "Reprendre \u00b7 \u00e9p. ");
                PosterImage progress = suggestion.source;
                boolean done = CatalogueView.isFinished(progress);
                int number = progress.episodeNumber;
                if (done) {
                    // A finished record for episode 5 reads "ep. 6".
                    number++;
                }
                subtitle = builder.append(number).toString();
            } else {
                long releaseAt = ReleaseSchedule.nextReleaseAt(suggestion.item);
                if (releaseAt > 0L) {
                    subtitle = ReleaseSchedule.format(releaseAt);
                } else {
                    Category badge = CatalogStore.findCategory(suggestion.label);
                    if (badge != null) {
                        String french = badge.labelFr;
                        subtitle = badge.labelEn;
                        if (!TunnelHelper.useEnglish) {
                            subtitle = french;
                        }
                    } else {
                        int count = suggestion.item.episodeCount;
                        if (count > 1) {
                            subtitle = new StringBuilder().append(count).append(TunnelHelper.useEnglish ? " episodes" : " \u00e9pisodes").toString();
                        } else {
                            subtitle = "";
                        }
                    }
                }
            }
            if (!subtitle.isEmpty()) {
                TextView subtitleView = createText(11, suggestion.source != null ? -4160260 : -5660232, subtitle, false);
                subtitleView.setSingleLine();
                subtitleView.setEllipsize(end);
                subtitleView.setPadding(dp(2), dp(3), dp(2), 0);
                subtitleView.setImportantForAccessibility(2);
                card.addView(subtitleView, new LinearLayout.LayoutParams(-1, -2));
            }
            float radius = dp(12);
            ImageLoader loader = null;
            card.setForeground(DrawableUtils.rippleDrawable(null, radius));
            card.setClickable(true);
            card.setFocusable(true);
            String badgeText = item.dubbed ? ", VF" : item.subtitled ? ", VOSTFR" : "";
            StringBuilder description = new StringBuilder().append(name).append(badgeText).append(". ");
            String action;
            if (suggestion.source != null) {
                StringBuilder builder = new StringBuilder()
                        .append(TunnelHelper.useEnglish ? "Resume at episode " : "Reprendre \u00e0 l\u2019\u00e9pisode ");
                PosterImage progress = suggestion.source;
                boolean done = CatalogueView.isFinished(progress);
                int number = progress.episodeNumber;
                if (done) {
                    number++;
                }
                action = builder.append(number).toString();
            } else {
                // Cards without progress announce the subtitle, when present, before the start
                // action.
                action = new StringBuilder().append(subtitle.isEmpty() ? "" : subtitle.concat(". "))
                        .append(TunnelHelper.useEnglish ? "Start watching" : "Lancer la lecture").toString();
            }
            card.setContentDescription(description.append(action).toString());
            card.setOnClickListener(new DispatchClickListener(this, suggestion, 1));
            String rawPoster = item.posterUrl;
            String posterUrl;
            if (rawPoster == null) {
                posterUrl = "";
            } else {
                posterUrl = rawPoster.trim();
            }
            // Cards without a poster url, or without a loader, keep only the background. Loaded
            // views are tracked so recyclePosters can clear them.
            if (!posterUrl.isEmpty()) {
                if (posterLoader == null) {
                    try {
                        posterLoader = new ImageLoader(this.activity);
                    } catch (RuntimeException ignored) {
                        Log.w("GenyPlay", "Poster loader unavailable");
                    }
                }
                loader = posterLoader;
            }
            if (loader != null) {
                loader.load(poster, posterUrl, cardWidth);
                posterViews.add(poster);
            }
            cards.addView(card, cardParams);
        }
        scroller.addView(cards, new FrameLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams scrollerParams = new LinearLayout.LayoutParams(-1, -2);
        scrollerParams.topMargin = dp(landscape ? 12 : 20);
        ViewGroup group = content;
        group.addView(scroller, scrollerParams);
        if (!landscape) {
            LinearLayout buttons = new LinearLayout(this.activity);
            buttons.setGravity(1);
            buttons.addView(replayButton, new LinearLayout.LayoutParams(-2, dp(48)));
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-2, dp(48));
            closeParams.leftMargin = dp(10);
            buttons.addView(closeButton, closeParams);
            LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-1, -2);
            buttonsParams.topMargin = dp(20);
            group.addView(buttons, buttonsParams);
        }
        layer.addView(group, new FrameLayout.LayoutParams(-1, -2, 16));
    }

    /**
     * Vertical LinearLayout with the given gravity.
     */
    public final LinearLayout createColumn(int gravity) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(1);
        column.setGravity(gravity);
        return column;
    }

    /**
     * Replays from 0. When the player holds this episode and E() is not 1, it seeks in place;
     * otherwise it reloads a fresh stream or resolves again. The final save stores position 0 and
     * completed false.
     */
    public final void restartEpisode() {
        if (isPlayerActive() && !released && episode != null) {
            cancelSuggestion();
            ended = false;
            completed = false;
            positionMs = 0;
            failureReason = 0;
            autoPlay = true;
            hideOverlays();
            y.w_2 current = player;
            if (current != null && isCurrentEpisodePlaying() && current.E() != 1) {
                showStatus(true, TunnelHelper.useEnglish ? "Loading video\u2026" : "Chargement de la vid\u00e9o\u2026", "", false);
                loadStartedAt = SystemClock.elapsedRealtime();
                firstFrameLatency = -1L;
                current.i(5, 0L);
                current.U(!userPaused);
                scheduleProgressTick();
                updateKeepScreenOn();
            } else {
                EditableItem info = stream;
                if (info != null && isStreamFresh(info) && !streamUrl.isEmpty()) {
                    loadStream(streamUrl, streamMimeType, 0L);
                } else {
                    resolveEpisode(false);
                }
            }
            saveProgress(true);
        }
    }

    /**
     * True only for the latest generation while the dialog is active and the activity is neither
     * finishing nor destroyed; callbacks use it to recognise stale results.
     */
    public final boolean isLoadCurrent(long generation) {
        if (generation == loadGeneration && isPlayerActive() && !released) {
            Activity context = this.activity;
            if (!context.isFinishing() && !context.isDestroyed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the retry counters, the fallback index and error detail. Turning off the low-quality
     * fallback re-applies track parameters so the caps go away.
     */
    public final void resetRetryState() {
        fallbackIndex = 0;
        networkRetries = 0;
        sourceRetries = 0;
        playerRetries = 0;
        lastRefreshAt = 0L;
        lastErrorDetail = "";
        refreshOnRetry = false;
        nextCardDismissed = false;
        if (lowQualityFallback) {
            lowQualityFallback = false;
            y.w_2 current = player;
            if (current != null) {
                applyTrackParameters(current);
            }
        }
    }

    /**
     * Density-scaled pixels, rounded: 72 dp at density 2.75 gives 198 px.
     */
    public final int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Starts fetching the current episode's stream. It saves progress, starts a new generation,
     * cancels the old fetch and pending action, and clears failure and end. It shows
     * "Reconnecting" when forced or after retries, else "Preparing", then calls
     * EpisodeSources.startFetch with a QueryState carrying the generation and episode.
     */
    public final void resolveEpisode(boolean forceRefresh) {
        if (isPlayerActive() && !released && this.episode != null) {
            saveProgress(true);
            long generation = loadGeneration += 1L;
            ListItem target = this.episode;
            cancelPendingAction();
            ResolveTask request = activeRequest;
            if (request != null) {
                request.cancel();
                activeRequest = null;
            }
            failureReason = 0;
            ended = false;
            if (forceRefresh) {
                // Forced refreshes are timestamped for onSourceFailure's 60 s check.
                lastRefreshAt = SystemClock.elapsedRealtime();
            }
            boolean reconnecting;
            if (!forceRefresh && playerRetries <= 0 && sourceRetries <= 0) {
                reconnecting = false;
            } else {
                reconnecting = true;
            }
            showStatus(true, reconnecting ? TunnelHelper.useEnglish ? "Reconnecting\u2026" : "Reconnexion en cours\u2026"
                    : TunnelHelper.useEnglish ? "Preparing episode\u2026" : "Pr\u00e9paration de l\u2019\u00e9pisode\u2026",
                    reconnecting ? TunnelHelper.useEnglish ? "Your position is saved." : "Votre position est conserv\u00e9e."
                    : TunnelHelper.useEnglish ? "Finding an available stream." : "Recherche d\u2019un flux disponible.", false);
            resolveStartedAt = SystemClock.elapsedRealtime();
            activeRequest = EpisodeSources.startFetch(sourceKey(), target.selectedIndex, target.subtitle, forceRefresh,
                    new QueryState(this, generation, target, 0));
            scheduleProgressTick();
            updateKeepScreenOn();
        }
    }

    /**
     * Drops the suggestion timeout. If a suggestion was pending, it resets the catalogue view's
     * preparing state; a runtime error there is logged.
     */
    public final void cancelSuggestion() {
        handler.removeCallbacks(suggestionTimeout);
        if (suggestionPending) {
            suggestionPending = false;
            app.compat.PositionListener provider = suggestionsProvider;
            if (provider != null) {
                try {
                    CatalogueView home = (CatalogueView) provider.target;
                    if (!home.released && home.preparingEpisode) {
                        home.preparingEpisode = false;
                        home.updatePlayButton();
                        return;
                    }
                } catch (RuntimeException e) {
                    Log.w("GenyPlay", "Suggestion not cancelled ".concat(e.getClass().getSimpleName()));
                    return;
                }
            }
        }
    }

    /**
     * Recovers when the player comes back. A reason 1 failure with the network up and fewer than 3
     * network retries posts the retry 500 ms out. A healthy, idle session that is not on this
     * episode, or whose E() is 1, reloads a fresh stream at positionMs or resolves again.
     */
    public final void resumeIfNeeded() {
        if (isPlayerActive() && !released && episode != null) {
            y.w_2 created = createPlayer();
            if (created != null) {
                int reason = failureReason;
                if (reason == 1) {
                    if (!isNetworkDown() && this.networkRetries < 3) {
                        Handler mainHandler = handler;
                        ControllerTask retry = retryRunnable;
                        mainHandler.removeCallbacks(retry);
                        mainHandler.postDelayed(retry, 500L);
                        return;
                    }
                } else if (reason == 0 && !ended && activeRequest == null && pendingAction == null
                        && (!isCurrentEpisodePlaying() || ((y.w_2) created).E() == 1)) {
                    EditableItem info = stream;
                    if (info != null && isStreamFresh(info) && !streamUrl.isEmpty()) {
                        loadStream(streamUrl, streamMimeType, positionMs);
                        return;
                    }
                    resolveEpisode(false);
                }
            }
        }
    }

    /**
     * Cancels the preload fetch and removes every playlist item after the current window; window 0
     * of 2 items removes item 1. With release, the preloaded stream's cache entry is also evicted.
     */
    public final void dropPreload(boolean release) {
        ResolveTask preload = preloadRequest;
        if (preload != null) {
            preload.cancel();
            preloadRequest = null;
        }
        y.w_2 current = player;
        if (current != null) {
            int windowIndex = current.u();
            int count = current.y().o();
            int following = windowIndex + 1;
            if (count > following) {
                current.P(following, count);
            }
        }
        if (release) {
            ListItem preloaded = preloadedEpisode;
            if (preloaded != null) {
                releaseStream(preloadedStream, preloaded);
            }
        }
        preloadedEpisode = null;
        preloadedStream = null;
        preloadUrl = "";
        preloadMimeType = "";
    }

    /**
     * Restarts after an error. An id that fails the site-path check shows reason 3. Otherwise
     * failure state and retry counters reset, network retries only when keepNetworkRetries is
     * false. With no failure or reason 1, a fresh stream reloads at positionMs; otherwise the
     * episode is resolved again, forced only when refreshOnRetry was set and the previous reason
     * was not 0, 1 or 4.
     */
    public final void retryPlayback(boolean keepNetworkRetries) {
        if (isPlayerActive() && !released) {
            ListItem current = this.episode;
            if (current != null) {
                if (!UrlGuard.isAllowedSitePath(current.subtitle)) {
                    showError(3);
                    return;
                }
                int previousReason = failureReason;
                boolean refresh = this.refreshOnRetry;
                failureReason = 0;
                ended = false;
                completed = false;
                autoPlay = true;
                playerRetries = 0;
                sourceRetries = 0;
                fallbackIndex = 0;
                if (!keepNetworkRetries) {
                    networkRetries = 0;
                }
                createPlayer();
                if (previousReason == 0 || previousReason == 1) {
                    EditableItem info = stream;
                    if (info != null && isStreamFresh(info) && !streamUrl.isEmpty()) {
                        loadStream(streamUrl, streamMimeType, positionMs);
                        return;
                    }
                }
                resolveEpisode(refresh && previousReason != 0 && previousReason != 1 && previousReason != 4);
            }
        }
    }

    /**
     * Restores the chosen speed while keeping pitch and hides the boost label; boostEndedAt
     * records when it ended.
     */
    public final void endSpeedBoost() {
        if (speedBoostActive) {
            speedBoostActive = false;
            boostEndedAt = SystemClock.uptimeMillis();
            y.w_2 current = player;
            if (current != null) {
                float speed = playbackSpeed;
                current.g0();
                r.o0_2 parameters = current.p0.o;
                current.V(new r.o0_2(speed, parameters.b));
            }
            View label = boostLabel;
            if (label != null) {
                label.animate().cancel();
                boostLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs at once on the main thread, otherwise posts to the main handler.
     */
    public final void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        handler.post(runnable);
    }
}
