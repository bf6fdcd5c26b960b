/*
 * Runs one of three jobs, chosen by mode, with its four untyped fields cast to the types that job
 * expects. Mode 0 opens an episode in the fullscreen player. It reuses the player when one is
 * active; otherwise it builds the whole dialog and view tree first. It then picks a resume
 * position from saved progress and starts playback. Mode 1 submits a code through DeviceAuth and
 * reports success or failure back on the UI thread. Every other mode checks the clipboard once for
 * a series link and either opens page 2 with it or starts a background TaskRunnable.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;

import app.compat.BackCallbackHelpers;
import app.compat.PlatformApiHelpers;
import app.compat.PositionListener;
import app.compat.TaskRunnable;
import app.video.LayoutChangeListener;
import app.video.SubtitleStyle;
import app.widget.VideoPlayerView;
import net.calnorix.geny.MainActivity;

/**
 * The constructor arguments must match the mode that run() will take: a wrong type surfaces only
 * as a ClassCastException inside run(), not at construction.
 */
public final class PlayerSetupTask implements Runnable {
    /**
     * Cast per mode to a HighlightSpec series (mode 0), a String code (mode 1) or
     * SharedPreferences (default).
     */
    public final Object state;
    /**
     * Cast per mode to an ArrayList of ListItem episodes (mode 0), a StyledDialog (mode 1) or an
     * ActivityTask2 (default).
     */
    public final Object payload;
    /**
     * Cast per mode to the target ListItem (mode 0), an EditText (mode 1) or a main-thread Handler
     * (default).
     */
    public final Object extra;
    /**
     * A PlayerController in mode 0 and a MainActivity in every other mode.
     */
    public final Object owner;
    /**
     * 0 and 1 select their own cases; any other value, negative ones included, runs the clipboard
     * check.
     */
    public final int mode;

    /**
     * Only stores the references; nothing is validated or cast until run().
     */
    public PlayerSetupTask(Object owner, Object state, Object payload, Object extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.state = state;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Each case returns on its own, so there is no fall-through between them.
        switch (mode) {
            case 0: {
                final PlayerController owner = (PlayerController) this.owner;
                final HighlightSpec series = (HighlightSpec) state;
                final ArrayList<ListItem> episodes = (ArrayList<ListItem>) payload;
                final ListItem target = (ListItem) extra;
                // On a finishing or destroyed activity nothing happens at all: no progress is
                // saved and no playback starts.
                if (!owner.activity.isFinishing() && !owner.activity.isDestroyed()) {
                    // Progress is saved before episode is cleared on the next line, so the
                    // position still belongs to the episode that was playing.
                    owner.saveProgress(true);
                    owner.episode = null;
                    // Reset the caption override when the series changes.
                    if (owner.series == null || !series.url.equals(owner.series.url))
                        owner.captionsOverride = null;
                    // Assigned only after the comparison above, which needs the previous series;
                    // the incoming series and its url must be non-null whenever a series was
                    // already set.
                    owner.series = series;
                    // The list is rebuilt in place with null entries dropped: an input of [A,
                    // null, B] becomes [A, B].
                    owner.episodes.clear();
                    for (ListItem episode : episodes) if (episode != null) owner.episodes.add(episode);
                    // The target is appended when it is not found, so the episode passed to
                    // playEpisode is always in the list; with [A, B] and target C the list becomes
                    // [A, B, C].
                    if (owner.indexOfEpisode(target) < 0) owner.episodes.add(target);
                    // With an active player the existing dialog and views are kept and only the
                    // player is recreated; the else branch builds everything from scratch.
                    if (owner.isPlayerActive()) owner.createPlayer();
                    else {
                        // -- Full-screen dialog hosting the player.
                        owner.dialog = new FullscreenDialog(owner, owner.activity);
                        // The back-invoked dispatcher exists only from API 33, so older versions
                        // rely on the dialog's own back handling.
                        if (Build.VERSION.SDK_INT >= 33)
                            BackCallbackHelpers.registerPriorityCallback(owner.dialog.getOnBackInvokedDispatcher(), new BackNavigationCallback(2, owner));
                        // The no-title feature must be requested before setContentView further
                        // down, or the platform throws.
                        owner.dialog.requestWindowFeature(1); // no title
                        owner.dialog.setCanceledOnTouchOutside(false);
                        owner.dialog.setOnDismissListener(new DialogDismissListener(owner, owner.dialog));
                        // -- Pre-create the player UI.
                        owner.rootLayout = new FrameLayout(owner.activity);
                        // The view tree is rootLayout, then gestureView, then slidingLayer; within
                        // each parent, views added later draw above earlier ones.
                        owner.rootLayout.setBackgroundColor(Color.BLACK);

                        owner.gestureView = new SwipeLayout(owner, owner.activity);
                        owner.gestureView.setBackgroundColor(Color.BLACK);
                        // -1 is MATCH_PARENT, so every layer here fills its parent.
                        owner.rootLayout.addView(owner.gestureView, new FrameLayout.LayoutParams(-1, -1));
                        // The layout-change listener is attached to gestureView, so size changes
                        // of the video area reach the owner.
                        owner.gestureView.addOnLayoutChangeListener(new LayoutChangeListener(2, owner));

                        owner.slidingLayer = new FrameLayout(owner.activity);
                        owner.gestureView.addView(owner.slidingLayer, new FrameLayout.LayoutParams(-1, -1));

                        owner.playerView = new VideoPlayerView(owner.activity);
                        // Built-in controls are turned off; the controlsLayer built below supplies
                        // play, seek and the action buttons.
                        owner.playerView.setUseController(false);
                        owner.playerView.setShowBuffering(0);
                        owner.playerView.setShutterBackgroundColor(Color.BLACK);
                        owner.playerView.setKeepContentOnPlayerReset(false);
                        owner.playerView.setResizeMode(0);
                        if (owner.playerView.getSubtitleView() != null) {
                            // Ignore embedded caption styles and sizes so our own style and scale apply.
                            owner.playerView.getSubtitleView().setApplyEmbeddedStyles(false);
                            owner.playerView.getSubtitleView().setApplyEmbeddedFontSizes(false);
                            // Caption size scales linearly with captionScale: 1.0 gives a fraction
                            // of 0.046, and 1.5 gives 0.069.
                            owner.playerView.getSubtitleView().setFractionalTextSize(owner.captionScale * 0.046f);
                            // -- White text on a translucent dark box.
                            owner.playerView.getSubtitleView().setStyle(new SubtitleStyle(Color.WHITE, Color.argb(0x8c, 0, 0, 0), 0, 1, Color.BLACK, Typeface.DEFAULT_BOLD));
                        }
                        // Gravity 17 is CENTER, so the video stays centred within the sliding
                        // layer.
                        owner.slidingLayer.addView(owner.playerView, new FrameLayout.LayoutParams(-1, -1, 17));
                        // Cleared because the status layer is created visible below.
                        owner.statusHiding = false;

                        owner.statusLayer = new FrameLayout(owner.activity);
                        // An opaque background, so while this layer is visible it fully hides the
                        // video added before it.
                        owner.statusLayer.setBackgroundColor(0xff0b0a10);

                        owner.posterView = new ImageView(owner.activity);
                        owner.posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        owner.posterView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        // On API 31+ the poster is also blurred (next lines) and drawn at 0.7
                        // alpha; older versions get no blur and a dimmer 0.35.
                        owner.posterView.setAlpha(Build.VERSION.SDK_INT >= 31 ? 0.7f : 0.35f);
                        // Blur the poster where render effects are available.
                        if (Build.VERSION.SDK_INT >= 31)
                            owner.posterView.setRenderEffect(PlatformApiHelpers.createBlur(owner.dp(28), owner.dp(28)));
                        owner.statusLayer.addView(owner.posterView, new FrameLayout.LayoutParams(-1, -1));
                        View fade = new View(owner.activity);
                        // Added after the poster, so this gradient darkens it more toward the
                        // bottom, where the text column sits.
                        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x8c0b0a10, 0xf20b0a10}));
                        owner.statusLayer.addView(fade, new FrameLayout.LayoutParams(-1, -1));
                        // A centred column holding, in order, the icon, spinner, title, message,
                        // retry button and episodes button.
                        LinearLayout errorColumn = owner.createColumn(17);
                        errorColumn.setPadding(owner.dp(32), owner.dp(24), owner.dp(32), owner.dp(24));
                        owner.statusIcon = owner.createIcon(20, 0xffc084fc);
                        // Starts hidden while the spinner shows, so a new screen opens in its
                        // loading state.
                        owner.statusIcon.setVisibility(View.GONE);
                        errorColumn.addView(owner.statusIcon, new LinearLayout.LayoutParams(owner.dp(48), owner.dp(48)));
                        owner.loadingBar = owner.createSpinner();
                        errorColumn.addView(owner.loadingBar, new LinearLayout.LayoutParams(owner.dp(44), owner.dp(44)));
                        owner.statusTitle = owner.createText(19, 0xfff7f4ff, "", true);
                        owner.statusTitle.setGravity(17);
                        owner.statusTitle.setPadding(0, owner.dp(16), 0, owner.dp(6));
                        // 1 is a polite live region, so screen readers announce title changes
                        // without interrupting.
                        owner.statusTitle.setAccessibilityLiveRegion(1);
                        errorColumn.addView(owner.statusTitle, new LinearLayout.LayoutParams(-1, -2));
                        owner.statusMessage = owner.createText(14, 0xffa9a1b8, "", false);
                        owner.statusMessage.setGravity(17);
                        owner.statusMessage.setLineSpacing(0, 1.15f);
                        // The width is capped by screen size: with a 360dp shortest side it is
                        // min(340, 360 - 64) = 296dp, leaving 32dp on each side to match the
                        // column padding.
                        errorColumn.addView(owner.statusMessage, new LinearLayout.LayoutParams(Math.min(owner.dp(340), owner.displayMinSize() - owner.dp(64)), -2));
                        // Each label picks English when TunnelHelper.useEnglish is set and French
                        // otherwise; the same switch is used throughout.
                        owner.retryButton = owner.createPrimaryButton(TunnelHelper.useEnglish ? "Try again" : "Réessayer", 13);
                        owner.retryButton.setContentDescription(TunnelHelper.useEnglish ? "Retry playback" : "Réessayer la lecture");
                        // The integer passed to ActionClickListener3 tells the owner which action
                        // was tapped: 19 here and 20 for the episodes button.
                        owner.retryButton.setOnClickListener(new ActionClickListener3(owner, 19));
                        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(-2, owner.dp(50));
                        retryParams.topMargin = owner.dp(22);
                        errorColumn.addView(owner.retryButton, retryParams);
                        owner.episodesButton = owner.createButton(TunnelHelper.useEnglish ? "Choose another episode" : "Choisir un autre épisode");
                        owner.episodesButton.setOnClickListener(new ActionClickListener3(owner, 20));
                        LinearLayout.LayoutParams episodesParams = new LinearLayout.LayoutParams(-2, owner.dp(48));
                        episodesParams.topMargin = owner.dp(8);
                        errorColumn.addView(owner.episodesButton, episodesParams);
                        owner.statusLayer.addView(errorColumn, new FrameLayout.LayoutParams(-1, -2, 17));
                        // Added above the video, so the loading or error screen covers playback
                        // until it is hidden.
                        owner.slidingLayer.addView(owner.statusLayer, new FrameLayout.LayoutParams(-1, -1));

                        // The end screen is built hidden; its title, message and both buttons
                        // start with empty text.
                        owner.endOverlay = new FrameLayout(owner.activity);
                        owner.endOverlay.setBackgroundColor(0xe60b0a10);
                        LinearLayout endColumn = owner.createColumn(17);
                        endColumn.setPadding(owner.dp(32), owner.dp(24), owner.dp(32), owner.dp(24));
                        owner.endIcon = owner.createIcon(17, 0xfff7f4ff);
                        owner.endIcon.setPadding(owner.dp(16), owner.dp(16), owner.dp(16), owner.dp(16));
                        owner.endIcon.setBackground(DrawableUtils.roundedGradient(owner.dp(36)));
                        endColumn.addView(owner.endIcon, new LinearLayout.LayoutParams(owner.dp(72), owner.dp(72)));
                        owner.endTitle = owner.createText(24, 0xfff7f4ff, "", true);
                        owner.endTitle.setGravity(17);
                        owner.endTitle.setPadding(0, owner.dp(18), 0, owner.dp(6));
                        owner.endTitle.setAccessibilityLiveRegion(1);
                        endColumn.addView(owner.endTitle, new LinearLayout.LayoutParams(-1, -2));
                        owner.endMessage = owner.createText(14, 0xffa9a1b8, "", false);
                        owner.endMessage.setGravity(17);
                        endColumn.addView(owner.endMessage, new LinearLayout.LayoutParams(Math.min(owner.dp(340), owner.displayMinSize() - owner.dp(64)), -2));
                        owner.endPrimaryButton = owner.createPrimaryButton("", 2);
                        // Both end buttons use min(280dp, shortest side - 64dp), so narrow screens
                        // shrink them rather than clip them.
                        LinearLayout.LayoutParams nextEndParams = new LinearLayout.LayoutParams(Math.min(owner.dp(280), owner.displayMinSize() - owner.dp(64)), owner.dp(50));
                        nextEndParams.topMargin = owner.dp(24);
                        endColumn.addView(owner.endPrimaryButton, nextEndParams);
                        owner.endSecondaryButton = owner.createButton("");
                        LinearLayout.LayoutParams secondaryEndParams = new LinearLayout.LayoutParams(Math.min(owner.dp(280), owner.displayMinSize() - owner.dp(64)), owner.dp(50));
                        secondaryEndParams.topMargin = owner.dp(10);
                        endColumn.addView(owner.endSecondaryButton, secondaryEndParams);
                        owner.endOverlay.addView(endColumn, new FrameLayout.LayoutParams(-1, -2, 17));
                        owner.endOverlay.setVisibility(View.GONE);
                        // Added after statusLayer, so when shown the end screen draws over it.
                        owner.slidingLayer.addView(owner.endOverlay, new FrameLayout.LayoutParams(-1, -1));

                        owner.suggestionsLayer = new FrameLayout(owner.activity);
                        owner.suggestionsLayer.setBackgroundColor(0xf20b0a10);
                        // Clickable, so taps on the shown panel are consumed and do not reach the
                        // layers beneath.
                        owner.suggestionsLayer.setClickable(true);
                        owner.suggestionsLayer.setVisibility(View.GONE);
                        owner.slidingLayer.addView(owner.suggestionsLayer, new FrameLayout.LayoutParams(-1, -1));
                        owner.previewLayer = owner.createColumn(17);
                        owner.previewLayer.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff15131d, 0xff0b0a10}));
                        owner.previewEpisodeTitle = owner.createText(24, 0xfff7f4ff, "", true);
                        owner.previewEpisodeTitle.setGravity(17);
                        owner.previewSeriesTitle = owner.createText(14, 0xffa9a1b8, "", false);
                        owner.previewSeriesTitle.setGravity(17);
                        owner.previewSeriesTitle.setPadding(owner.dp(32), owner.dp(6), owner.dp(32), 0);
                        owner.previewLayer.addView(owner.previewEpisodeTitle);
                        owner.previewLayer.addView(owner.previewSeriesTitle);
                        owner.previewLayer.setVisibility(View.GONE);
                        // 4 is NO_HIDE_DESCENDANTS, which keeps the preview and both of its texts
                        // out of accessibility.
                        owner.previewLayer.setImportantForAccessibility(4);
                        // The preview lives in gestureView, beside the slidingLayer rather than
                        // inside it.
                        owner.gestureView.addView(owner.previewLayer, new FrameLayout.LayoutParams(-1, -1));
                        // The boolean is the only difference between the forward and backward skip
                        // badges.
                        owner.skipForwardOverlay = new OverlayBadgeView(owner.activity, false);
                        owner.skipBackOverlay = new OverlayBadgeView(owner.activity, true);
                        owner.gestureView.addView(owner.skipForwardOverlay, new FrameLayout.LayoutParams(-1, -1));
                        owner.gestureView.addView(owner.skipBackOverlay, new FrameLayout.LayoutParams(-1, -1));
                        owner.bufferingBar = owner.createSpinner();
                        owner.bufferingBar.setVisibility(View.GONE);
                        // Gravity 17 centres the 44dp buffering spinner over the video.
                        owner.gestureView.addView(owner.bufferingBar, new FrameLayout.LayoutParams(owner.dp(44), owner.dp(44), 17));

                        owner.miniProgress = new ProgressBarView(owner.activity);
                        owner.miniProgress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        // A 2dp bar with gravity 80 (BOTTOM) along the bottom edge.
                        owner.gestureView.addView(owner.miniProgress, new FrameLayout.LayoutParams(-1, owner.dp(2), 80));
                        // -- Fast playback hint chip.
                        owner.boostLabel = owner.createChip();
                        owner.boostLabel.setCompoundDrawablePadding(owner.dp(6));
                        owner.boostLabel.setText(TunnelHelper.useEnglish ? "2×  Fast playback" : "2×  Lecture rapide");
                        owner.boostLabel.setVisibility(View.GONE);
                        // Gravity 49 is TOP|CENTER_HORIZONTAL; the fast chip sits 84dp down and
                        // the toast 132dp down, so the two stack without overlapping.
                        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(-2, -2, 49);
                        hintParams.topMargin = owner.dp(84);
                        owner.gestureView.addView(owner.boostLabel, hintParams);
                        owner.toastView = owner.createChip();
                        owner.toastView.setVisibility(View.GONE);
                        // A polite live region, so text shown in the toast is read out.
                        owner.toastView.setAccessibilityLiveRegion(1);
                        FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(-2, -2, 49);
                        toastParams.topMargin = owner.dp(132);
                        owner.gestureView.addView(owner.toastView, toastParams);
                        // -- Standard controls overlay.
                        FrameLayout controlsContainer = new FrameLayout(owner.activity);
                        // The controls container is held as controlsLayer, so its visibility can
                        // be toggled as one unit.
                        owner.controlsLayer = controlsContainer;
                        // Top bar: close on the left, series and episode titles, settings on the right.
                        owner.topBar = new LinearLayout(owner.activity);
                        // 16 is CENTER_VERTICAL, which aligns the buttons and titles on one line.
                        owner.topBar.setGravity(16);
                        owner.topBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xb3000000, 0}));
                        // The close control is built with icon code 0 and reports action 10;
                        // settings uses icon 4 and action 11.
                        View textRow = owner.createCover(TunnelHelper.useEnglish ? "Close player" : "Fermer le lecteur", 0);
                        textRow.setOnClickListener(new ActionClickListener3(owner, 10));
                        owner.topBar.addView(textRow, new LinearLayout.LayoutParams(owner.dp(48), owner.dp(48)));
                        LinearLayout titleBox = new LinearLayout(owner.activity);
                        titleBox.setOrientation(1);
                        titleBox.setPadding(owner.dp(6), 0, owner.dp(6), 0);
                        owner.seriesTitleView = owner.createText(16, 0xfff7f4ff, "", true);
                        owner.seriesTitleView.setSingleLine();
                        owner.seriesTitleView.setEllipsize(TextUtils.TruncateAt.END);
                        owner.episodeTitleView = owner.createText(13, 0xffa9a1b8, "", false);
                        owner.episodeTitleView.setSingleLine();
                        owner.episodeTitleView.setEllipsize(TextUtils.TruncateAt.END);
                        titleBox.addView(owner.seriesTitleView);
                        titleBox.addView(owner.episodeTitleView);
                        // Width 0 with weight 1 gives the titles all the space left between the
                        // two 48dp buttons; long text is ellipsized at the end.
                        owner.topBar.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1));
                        View settingsRow = owner.createCover(TunnelHelper.useEnglish ? "Player settings" : "Réglages du lecteur", 4);
                        settingsRow.setOnClickListener(new ActionClickListener3(owner, 11));
                        owner.topBar.addView(settingsRow, new LinearLayout.LayoutParams(owner.dp(48), owner.dp(48)));
                        // Gravity 48 (TOP) pins the bar to the top edge.
                        owner.controlsLayer.addView(owner.topBar, new FrameLayout.LayoutParams(-1, -2, 48));

                        owner.playPauseButton = new ImageView(owner.activity);
                        owner.playPauseButton.setPadding(owner.dp(22), owner.dp(22), owner.dp(22), owner.dp(22));
                        GradientDrawable circle = new GradientDrawable();
                        // Shape 1 is OVAL, making the play/pause background a 76dp circle.
                        circle.setShape(1);
                        circle.setColor(0x66000000);
                        owner.playPauseButton.setBackground(DrawableUtils.rippleCircle(circle));
                        owner.playPauseButton.setImageDrawable(new IconDrawable(3, 0xfff7f4ff));
                        owner.playPauseButton.setContentDescription("Pause");
                        owner.playPauseButton.setOnClickListener(new ActionClickListener3(owner, 12));
                        // Records that the button now shows the pause state, matching its "Pause"
                        // description; the flag, icon and description have to stay in step.
                        owner.playIconShowsPause = true;
                        owner.controlsLayer.addView(owner.playPauseButton, new FrameLayout.LayoutParams(owner.dp(76), owner.dp(76), 17));

                        owner.bottomBar = new LinearLayout(owner.activity);
                        owner.bottomBar.setOrientation(1);
                        // Fades from transparent at the top to dark at the bottom, for legibility
                        // over video.
                        owner.bottomBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0xd9000000}));
                        // -- Time row above the full-width scrubber.
                        owner.centerControls = new LinearLayout(owner.activity);
                        owner.centerControls.setOrientation(1);
                        LinearLayout timeRow = new LinearLayout(owner.activity);
                        timeRow.setGravity(16);
                        owner.timeLabel = owner.createText(13, 0xfff7f4ff, "0:00 / --:--", false);
                        owner.timeLabel.setTypeface(Typeface.create(DrawableUtils.mediumTypeface, 0));
                        owner.timeLabel.setPadding(owner.dp(8), 0, 0, 0);
                        timeRow.addView(owner.timeLabel, new LinearLayout.LayoutParams(0, -2, 1));
                        owner.fullscreenButton = owner.createCover(TunnelHelper.useEnglish ? "Landscape full screen" : "Plein écran paysage", 11);
                        owner.fullscreenButton.setOnClickListener(new ActionClickListener3(owner, 13));
                        // Hidden until something makes it visible; in the row it takes 48dp to the
                        // right of the time label.
                        owner.fullscreenButton.setVisibility(View.GONE);
                        timeRow.addView(owner.fullscreenButton, new LinearLayout.LayoutParams(owner.dp(48), owner.dp(48)));
                        owner.centerControls.addView(timeRow, new LinearLayout.LayoutParams(-1, owner.dp(48)));
                        owner.seekBarView = new PlaybackSeekBar(owner.activity);
                        owner.seekBarView.setContentDescription(TunnelHelper.useEnglish ? "Position in the episode" : "Position dans l’épisode");
                        // The seek bar reports position changes through this listener to the
                        // owner.
                        owner.seekBarView.listener = new PositionListener(owner);
                        // Pull the bar up toward the time label.
                        LinearLayout.LayoutParams scrubberParams = new LinearLayout.LayoutParams(-1, owner.dp(48));
                        // The negative 10dp top margin pulls the scrubber up so it overlaps the
                        // 48dp time row.
                        scrubberParams.topMargin = -owner.dp(10);
                        owner.centerControls.addView(owner.seekBarView, scrubberParams);
                        owner.bottomBar.addView(owner.centerControls);
                        ViewGroup actionsRow = new LinearLayout(owner.activity);
                        // -- Five labelled actions.
                        actionsRow.addView(owner.createActionButton(5, (TunnelHelper.useEnglish ? "Episodes" : "Épisodes"), new ActionClickListener3(owner, 14)), new LinearLayout.LayoutParams(0, -1, 1));
                        // Playback speed; its label is kept so it can be updated later.
                        ViewGroup speedRow = owner.createActionButton(6, owner.speedButtonLabel(), new ActionClickListener3(owner, 15));
                        // Assumes createActionButton puts its label as child index 1; changing
                        // that layout breaks this cast and the later speed label updates.
                        owner.secondaryLabel = (TextView) speedRow.getChildAt(1);
                        // All five actions use width 0 with weight 1, so each gets a fifth of the
                        // row.
                        actionsRow.addView(speedRow, new LinearLayout.LayoutParams(0, -1, 1));
                        actionsRow.addView(owner.createActionButton(7, (TunnelHelper.useEnglish ? "Quality" : "Qualité"), new ActionClickListener3(owner, 16)), new LinearLayout.LayoutParams(0, -1, 1));
                        actionsRow.addView(owner.createActionButton(8, (TunnelHelper.useEnglish ? "Subtitles" : "Sous-titres"), new ActionClickListener3(owner, 17)), new LinearLayout.LayoutParams(0, -1, 1));
                        actionsRow.addView(owner.createActionButton(9, (TunnelHelper.useEnglish ? "Lock" : "Verrouiller"), new ActionClickListener3(owner, 18)), new LinearLayout.LayoutParams(0, -1, 1));
                        owner.bottomBar.addView(actionsRow, new LinearLayout.LayoutParams(-1, owner.dp(60)));
                        owner.controlsLayer.addView(owner.bottomBar, new FrameLayout.LayoutParams(-1, -2, 80));

                        // -- Status chip in the top-start corner.
                        owner.infoText = owner.createChip();
                        owner.infoText.setTextSize(15);
                        owner.infoText.setVisibility(View.GONE);
                        // 8388659 is TOP|START, the top-start corner, honouring right-to-left
                        // layouts.
                        owner.controlsLayer.addView(owner.infoText, new FrameLayout.LayoutParams(-2, -2, 8388659));
                        // Added after the overlays above, so the controls draw over them; nextCard
                        // is added afterwards and draws over the controls.
                        owner.gestureView.addView(owner.controlsLayer, new FrameLayout.LayoutParams(-1, -1));
                        // -- Auto-play next panel.
                        owner.nextCard = new LinearLayout(owner.activity);
                        owner.nextCard.setOrientation(1);
                        owner.nextCard.setPadding(owner.dp(14), owner.dp(14), owner.dp(14), owner.dp(12));
                        owner.nextCard.setBackground(DrawableUtils.strokedDrawable(owner.dp(18), 0xf21e1a29, 0xff2c2638, owner.dp(1)));
                        // A card floating over video.
                        owner.nextCard.setElevation(owner.dp(8));
                        owner.nextCard.setClickable(true);
                        // Announce the upcoming episode to screen readers.
                        owner.nextCard.setAccessibilityLiveRegion(1);
                        LinearLayout cardRow = new LinearLayout(owner.activity);
                        cardRow.setGravity(16);
                        owner.countdownRing = new ProgressRing2(owner.activity);
                        cardRow.addView(owner.countdownRing, new LinearLayout.LayoutParams(owner.dp(48), owner.dp(48)));
                        LinearLayout cardText = new LinearLayout(owner.activity);
                        cardText.setOrientation(1);
                        cardText.setPadding(owner.dp(12), 0, 0, 0);
                        owner.nextCountdownText = owner.createText(12, 0xffa9a1b8, "", false);
                        owner.nextEpisodeTitle = owner.createText(16, 0xfff7f4ff, "", true);
                        owner.nextEpisodeTitle.setSingleLine();
                        owner.nextEpisodeTitle.setEllipsize(TextUtils.TruncateAt.END);
                        cardText.addView(owner.nextCountdownText);
                        cardText.addView(owner.nextEpisodeTitle);
                        cardRow.addView(cardText, new LinearLayout.LayoutParams(0, -2, 1));
                        owner.nextCard.addView(cardRow);
                        LinearLayout cardActions = new LinearLayout(owner.activity);
                        View cancelNext = owner.createButton(TunnelHelper.useEnglish ? "Cancel" : "Annuler");
                        cancelNext.setContentDescription(TunnelHelper.useEnglish ? "Cancel the automatic next episode" : "Annuler l’épisode suivant automatique");
                        cancelNext.setOnClickListener(new ActionClickListener3(owner, 8));
                        View watchNext = owner.createPrimaryButton(TunnelHelper.useEnglish ? "Watch now" : "Regarder", 2);
                        watchNext.setContentDescription(TunnelHelper.useEnglish ? "Watch the next episode now" : "Regarder maintenant l’épisode suivant");
                        watchNext.setOnClickListener(new ActionClickListener3(owner, 9));
                        LinearLayout.LayoutParams cancelNextParams = new LinearLayout.LayoutParams(0, owner.dp(48), 1);
                        // The weights 1 and 1.3 give "Watch now" about 57% of the row (1.3 / 2.3),
                        // before the 8dp gap.
                        LinearLayout.LayoutParams watchNextParams = new LinearLayout.LayoutParams(0, owner.dp(48), 1.3f);
                        watchNextParams.leftMargin = owner.dp(8);
                        cardActions.addView(cancelNext, cancelNextParams);
                        cardActions.addView(watchNext, watchNextParams);
                        LinearLayout.LayoutParams cardButtonsParams = new LinearLayout.LayoutParams(-1, -2);
                        cardButtonsParams.topMargin = owner.dp(12);
                        owner.nextCard.addView(cardActions, cardButtonsParams);
                        owner.nextCard.setVisibility(View.GONE);
                        // 8388693 is BOTTOM|END; the width is min(320dp, shortest side - 32dp).
                        owner.gestureView.addView(owner.nextCard, new FrameLayout.LayoutParams(Math.min(owner.dp(320), owner.displayMinSize() - owner.dp(32)), -2, 8388693));
                        // -- Shown while the screen is locked; tapping it unlocks.
                        owner.lockOverlay = new LinearLayout(owner.activity);
                        owner.lockOverlay.setGravity(16);
                        owner.lockOverlay.setPadding(owner.dp(16), 0, owner.dp(20), 0);
                        owner.lockOverlay.setBackground(DrawableUtils.rippleDrawable(DrawableUtils.strokedDrawable(owner.dp(26), 0xe61e1a29, 0xff2c2638, owner.dp(1)), owner.dp(26)));
                        ImageView lockIcon = owner.createIcon(9, 0xfff7f4ff);
                        owner.lockOverlay.addView(lockIcon, new LinearLayout.LayoutParams(owner.dp(22), owner.dp(22)));
                        TextView lockLabel = owner.createText(14, 0xfff7f4ff, (TunnelHelper.useEnglish ? "Screen locked · Tap to unlock" : "Écran verrouillé · Appuyez pour déverrouiller"), false);
                        lockLabel.setPadding(owner.dp(10), 0, 0, 0);
                        owner.lockOverlay.addView(lockLabel);
                        owner.lockOverlay.setContentDescription(TunnelHelper.useEnglish ? "Unlock the screen" : "Déverrouiller l’écran");
                        // Action 5 handles the unlock when the overlay is tapped.
                        owner.lockOverlay.setOnClickListener(new ActionClickListener3(owner, 5));
                        owner.lockOverlay.setVisibility(View.GONE);
                        // Added to rootLayout after gestureView, so the lock pill draws above
                        // every player layer, controls included.
                        owner.rootLayout.addView(owner.lockOverlay, new FrameLayout.LayoutParams(-2, owner.dp(52), 17));
                        // The sliding panel is attached to rootLayout, outside the gesture area;
                        // ControllerTask code 14 is its callback.
                        owner.sheet = new SlidingPanel(owner.rootLayout, new ControllerTask(owner, 14));
                        owner.rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(0, owner));
                        // Zero insets are applied first; the listener on the previous line
                        // replaces them once the window dispatches real insets.
                        owner.setInsets(0, 0, 0, 0);
                        // True because the controls layer was added visible.
                        owner.controlsVisible = true;
                        // Titles and poster are filled only now, because both need the views
                        // created above.
                        owner.updateTitles();
                        owner.updatePoster();
                        // Must come after requestWindowFeature above; the window lookup follows
                        // because the styling needs an attached window.
                        owner.dialog.setContentView(owner.rootLayout);
                        Window window = owner.dialog.getWindow();
                        if (window != null) {
                            window.setBackgroundDrawableResource(android.R.color.black);
                            window.setStatusBarColor(Color.BLACK);
                            window.setNavigationBarColor(Color.BLACK);
                            if (Build.VERSION.SDK_INT >= 28) {
                                WindowManager.LayoutParams windowParams = window.getAttributes();
                                // From API 28 the window may draw into the display cutout on short
                                // edges, so black fills the notch area too.
                                windowParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                                window.setAttributes(windowParams);
                            }
                        }

                        owner.keepScreenOn = false;
                        owner.dialog.show();
                        // Applied after show() so the dialog window ends up MATCH_PARENT in both
                        // directions.
                        if (window != null) window.setLayout(-1, -1);
                        // Immersive mode, the player and the controls are started only after the
                        // dialog is showing and its content is attached.
                        owner.applyImmersive();
                        owner.createPlayer();
                        // Follow connectivity changes while the player is open.
                        if (owner.networkCallback == null) {
                            try {
                                ConnectivityManager connectivity = (ConnectivityManager) owner.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                                owner.networkCallback = new NetworkStateCallback(0, owner);
                                connectivity.registerDefaultNetworkCallback(owner.networkCallback);
                            } catch (RuntimeException ignored) {
                                // On a RuntimeException, for example a SecurityException from a
                                // missing network-state permission, the field is reset so a later
                                // open can try again.
                                owner.networkCallback = null;
                            }
                        }
                        owner.showControls();
                        // Schedules the first progress refresh only when the UI is built; an
                        // active player keeps its existing schedule.
                        owner.postProgressUpdate();
                    }
                    // Both branches clear any pending suggestion and cancel its timeout, so it
                    // cannot fire on the episode being started.
                    owner.suggestionPending = false;
                    owner.handler.removeCallbacks(owner.suggestionTimeout);
                    // Resume from the saved position only if it is still for this episode.
                    PosterImage savedProgress = owner.progressStore.get(series.url);
                    int saved = 0;
                    // Playback resumes only from a record that is not completed and belongs to this
                    // episode (same page URL); otherwise it starts at 0. target.subtitle must not
                    // be null here.
                    if (savedProgress != null && !savedProgress.completed && target.subtitle.equals(savedProgress.episodePageUrl)) saved = savedProgress.positionMs;
                    // Example: a record {completed false, episodePageUrl X, positionMs 90000} with
                    // target.subtitle X resumes at 90000 ms; a completed record or a different
                    // page starts at 0.
                    owner.playEpisode(target, saved);
                }
                return;
            }
            case 1: {
                MainActivity owner = (MainActivity) this.owner;
                String code = (String) state;
                StyledDialog d = (StyledDialog) payload;
                EditText field = (EditText) extra;
                boolean ok;
                try {
                    // Any exception thrown while submitting the code counts as failure and is not
                    // rethrown.
                    new DeviceAuth(owner).setWhatsapp(code);
                    ok = true;
                } catch (Exception e) {
                    ok = false;
                }
                final boolean granted = ok;
                // The result goes back to the UI thread together with the dialog and field, since
                // only that thread may touch views; 0 selects the BackgroundAction variant.
                owner.runOnUiThread(new BackgroundAction(owner, granted, d, field, 0));
                return;
            }
            default: {
                MainActivity owner = (MainActivity) this.owner;
                SharedPreferences prefs = (SharedPreferences) state;
                ActivityTask2 preload = (ActivityTask2) payload;
                Handler main = (Handler) extra;
                String found = null;
                // Cleared on every run, even when the checks below skip the clipboard.
                SeriesUrlPattern.ready = false;
                // Look only once, and only while the activity is focused.
                if (!owner.isFinishing() && owner.hasWindowFocus() && !prefs.getBoolean("checked", false)) {
                    prefs.edit().putBoolean("checked", true).apply();
                    try {
                        ClipboardManager clipboard = (ClipboardManager) owner.getSystemService(Context.CLIPBOARD_SERVICE);
                        // A missing ClipboardManager or no primary clip leaves found as null.
                        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
                        if (clip != null) {
                            for (int i = 0; i < clip.getItemCount(); i++) {
                                // coerceToText turns non-text items, such as URIs, into text so
                                // they can be matched too.
                                CharSequence text = clip.getItemAt(i).coerceToText(owner);
                                Matcher m;
                            {
                                // Only the first match in each item counts, and the whole match is
                                // converted through DramaUrls before use.
                                found = text != null && (m = SeriesUrlPattern.seriesUrl.matcher(text)).find()
                                        ? DramaUrls.toDrameniaUrl(m.group()) : null;
                            }
                                // Stops at the first item that yields a link; any later items are
                                // ignored.
                                if (found != null) break;
                            }
                        }
                    } catch (RuntimeException unsupported) {
                        // A platform refusal to read the clipboard is treated the same as finding
                        // no link.
                        found = null;
                    }
                    if (found != null) {
                        // The link is handed to the activity held by preload, not to owner, and
                        // that activity is told to show page 2.
                        MainActivity target = preload.activity;
                        target.pendingLink = found;
                        target.showPage(2);
                    } else new Thread(new TaskRunnable(owner.getApplicationContext(), main, preload, 4), "Geny-play-invite").start();
                }
                return;
            }
        }
    }
}
