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
import app.display.WindowInsets2;
import app.video.LayoutChangeListener;
import app.video.SubtitleStyle;
import app.video.VideoPlayerView;
import net.calnorix.geny.MainActivity;

/**
 * Runs one of three jobs picked by mode; the four Object fields are cast per mode, so the caller
 * must pass the types each case expects or run() throws ClassCastException.
 */
public final class PlayerSetupTask implements Runnable {
    public final Object state;
    public final Object payload;
    public final Object extra;
    public final Object owner;
    public final int mode;

    /**
     * Argument order (owner, state, payload, extra, mode) differs from the field order; callers
     * must follow the parameter list.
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
        // Mode 0 opens or refreshes the episode player, mode 1 submits a device code, and any
        // other value runs the one-time clipboard link check.
        switch (mode) {
            case 0: {
                final EpisodePlayer owner = (EpisodePlayer) this.owner;
                final HighlightSpec series = (HighlightSpec) state;
                final ArrayList<ListItem> episodes = (ArrayList<ListItem>) payload;
                final ListItem target = (ListItem) extra;
                // Nothing is built or played once the activity is finishing or destroyed, since a
                // dialog cannot be shown on a dead activity.
                if (!owner.activity.isFinishing() && !owner.activity.isDestroyed()) {
                    // Progress is saved before currentEpisode is cleared, so the episode being
                    // left is still known when it is stored.
                    owner.saveProgress(true);
                    owner.currentEpisode = null;
                    // Reset the caption override when the series changes.
                    if (owner.currentSeries == null || !series.key.equals(owner.currentSeries.key))
                        owner.captionsOverride = null;
                    // On the very first open currentSeries is null, so the override above is
                    // always reset.
                    owner.currentSeries = series;
                    owner.episodes.clear();
                    // Null entries are dropped. The target is appended only if indexOfEpisode does
                    // not find it, so the list always holds the episode about to play.
                    for (ListItem episode : episodes) if (episode != null) owner.episodes.add(episode);
                    if (owner.indexOfEpisode(target) < 0) owner.episodes.add(target);
                    // When the player is already active, only the player is recreated and the
                    // existing dialog and views are reused; the whole UI below is built only on
                    // the first open.
                    if (owner.isPlayerActive()) owner.createPlayer();
                    else {
                        // -- Full-screen dialog hosting the player.
                        owner.dialog = new FullscreenDialog(owner, owner.activity);
                        // OnBackInvokedDispatcher exists only from API 33; older versions rely on
                        // the dialog's own back handling.
                        if (Build.VERSION.SDK_INT >= 33)
                            BackCallbackHelpers.registerPriorityCallback(owner.dialog.getOnBackInvokedDispatcher(), new BackNavigationCallback(2, owner));
                        owner.dialog.requestWindowFeature(1); // no title
                        owner.dialog.setCanceledOnTouchOutside(false);
                        owner.dialog.setOnDismissListener(new DialogDismissListener(owner, owner.dialog));
                        // -- Pre-create the player UI.
                        owner.playerRoot = new FrameLayout(owner.activity);
                        owner.playerRoot.setBackgroundColor(Color.BLACK);

                        owner.gestureSurface = new SwipeLayout(owner, owner.activity);
                        owner.gestureSurface.setBackgroundColor(Color.BLACK);
                        // Child add order sets drawing order: views added later to gestureSurface
                        // and slidingLayer are drawn above earlier ones.
                        owner.playerRoot.addView(owner.gestureSurface, new FrameLayout.LayoutParams(-1, -1));
                        owner.gestureSurface.addOnLayoutChangeListener(new LayoutChangeListener(2, owner));

                        owner.slidingLayer = new FrameLayout(owner.activity);
                        owner.gestureSurface.addView(owner.slidingLayer, new FrameLayout.LayoutParams(-1, -1));

                        owner.playerView = new VideoPlayerView(owner.activity);
                        owner.playerView.setUseController(false);
                        owner.playerView.setShowBuffering(0);
                        owner.playerView.setShutterBackgroundColor(Color.BLACK);
                        owner.playerView.setKeepContentOnPlayerReset(false);
                        owner.playerView.setResizeMode(0);
                        if (owner.playerView.getSubtitleView() != null) {
                            // Ignore embedded caption styles and sizes so our own style and scale apply.
                            owner.playerView.getSubtitleView().setApplyEmbeddedStyles(false);
                            owner.playerView.getSubtitleView().setApplyEmbeddedFontSizes(false);
                            // Caption height is a fraction of the view: scale 1.0 gives 0.046
                            // (4.6%), and scale 1.5 gives 0.069.
                            owner.playerView.getSubtitleView().setFractionalTextSize(owner.captionScale * 0.046f);
                            // -- White text on a translucent dark box.
                            owner.playerView.getSubtitleView().setStyle(new SubtitleStyle(Color.WHITE, Color.argb(0x8c, 0, 0, 0), 0, 1, Color.BLACK, Typeface.DEFAULT_BOLD));
                        }
                        owner.slidingLayer.addView(owner.playerView, new FrameLayout.LayoutParams(-1, -1, 17));
                        // controlsHiding starts false because the controls are shown once the
                        // player opens.
                        owner.controlsHiding = false;

                        owner.errorLayer = new FrameLayout(owner.activity);
                        owner.errorLayer.setBackgroundColor(0xff0b0a10);

                        owner.posterView = new ImageView(owner.activity);
                        owner.posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        owner.posterView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        // The poster is more opaque when it will be blurred (0.7) than when it
                        // stays sharp (0.35).
                        owner.posterView.setAlpha(Build.VERSION.SDK_INT >= 31 ? 0.7f : 0.35f);
                        // Blur the poster where render effects are available.
                        if (Build.VERSION.SDK_INT >= 31)
                            owner.posterView.setRenderEffect(PlatformApiHelpers.createBlur(owner.dp(28), owner.dp(28)));
                        owner.errorLayer.addView(owner.posterView, new FrameLayout.LayoutParams(-1, -1));
                        View fade = new View(owner.activity);
                        // Same dark colour fading from alpha 0x8c (about 55%) at the top to 0xf2
                        // (about 95%) at the bottom, so the text below stays readable.
                        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x8c0b0a10, 0xf20b0a10}));
                        owner.errorLayer.addView(fade, new FrameLayout.LayoutParams(-1, -1));
                        LinearLayout errorColumn = owner.createColumn(17);
                        errorColumn.setPadding(owner.dp(32), owner.dp(24), owner.dp(32), owner.dp(24));
                        owner.errorIcon = owner.createIcon(20, 0xffc084fc);
                        // The icon starts GONE while the loading spinner takes its place in the
                        // column.
                        owner.errorIcon.setVisibility(8);
                        errorColumn.addView(owner.errorIcon, new LinearLayout.LayoutParams(owner.dp(48), owner.dp(48)));
                        owner.loadingBar = owner.createSpinner();
                        errorColumn.addView(owner.loadingBar, new LinearLayout.LayoutParams(owner.dp(44), owner.dp(44)));
                        owner.errorTitle = owner.createText(19, 0xfff7f4ff, "", true);
                        owner.errorTitle.setGravity(17);
                        owner.errorTitle.setPadding(0, owner.dp(16), 0, owner.dp(6));
                        // Polite live region, so screen readers announce a new error title.
                        owner.errorTitle.setAccessibilityLiveRegion(1);
                        errorColumn.addView(owner.errorTitle, new LinearLayout.LayoutParams(-1, -2));
                        owner.errorMessage = owner.createText(14, 0xffa9a1b8, "", false);
                        owner.errorMessage.setGravity(17);
                        owner.errorMessage.setLineSpacing(0, 1.15f);
                        // Width is the smaller of 340dp and the short screen side minus 64dp. On a
                        // 360dp-wide screen that gives min(340, 296) = 296dp, which leaves room
                        // for the 32dp side padding.
                        errorColumn.addView(owner.errorMessage, new LinearLayout.LayoutParams(Math.min(owner.dp(340), owner.minScreenSize() - owner.dp(64)), -2));
                        owner.retryButton = owner.createPrimaryButton(TunnelHelper.useEnglish ? "Try again" : "Réessayer", 13);
                        owner.retryButton.setContentDescription(TunnelHelper.useEnglish ? "Retry playback" : "Réessayer la lecture");
                        owner.retryButton.setOnClickListener(new ActionClickListener3(owner, 19));
                        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(-2, owner.dp(50));
                        retryParams.topMargin = owner.dp(22);
                        errorColumn.addView(owner.retryButton, retryParams);
                        owner.episodesButton = owner.createButton(TunnelHelper.useEnglish ? "Choose another episode" : "Choisir un autre épisode");
                        owner.episodesButton.setOnClickListener(new ActionClickListener3(owner, 20));
                        LinearLayout.LayoutParams episodesParams = new LinearLayout.LayoutParams(-2, owner.dp(48));
                        episodesParams.topMargin = owner.dp(8);
                        errorColumn.addView(owner.episodesButton, episodesParams);
                        owner.errorLayer.addView(errorColumn, new FrameLayout.LayoutParams(-1, -2, 17));
                        // Added after playerView, so the error screen covers the video when
                        // visible.
                        owner.slidingLayer.addView(owner.errorLayer, new FrameLayout.LayoutParams(-1, -1));

                        owner.endOverlay = new FrameLayout(owner.activity);
                        owner.endOverlay.setBackgroundColor(0xe60b0a10);
                        LinearLayout endColumn = owner.createColumn(17);
                        endColumn.setPadding(owner.dp(32), owner.dp(24), owner.dp(32), owner.dp(24));
                        owner.endIcon = owner.createIcon(17, 0xfff7f4ff);
                        owner.endIcon.setPadding(owner.dp(16), owner.dp(16), owner.dp(16), owner.dp(16));
                        owner.endIcon.setBackground(DrawableUtils.roundedGradient(owner.dp(36)));
                        endColumn.addView(owner.endIcon, new LinearLayout.LayoutParams(owner.dp(72), owner.dp(72)));
                        owner.finishedTitle = owner.createText(24, 0xfff7f4ff, "", true);
                        owner.finishedTitle.setGravity(17);
                        owner.finishedTitle.setPadding(0, owner.dp(18), 0, owner.dp(6));
                        owner.finishedTitle.setAccessibilityLiveRegion(1);
                        endColumn.addView(owner.finishedTitle, new LinearLayout.LayoutParams(-1, -2));
                        owner.finishedSubtitle = owner.createText(14, 0xffa9a1b8, "", false);
                        owner.finishedSubtitle.setGravity(17);
                        endColumn.addView(owner.finishedSubtitle, new LinearLayout.LayoutParams(Math.min(owner.dp(340), owner.minScreenSize() - owner.dp(64)), -2));
                        // Text is empty here and is filled in when the end screen is shown.
                        owner.nextButton = owner.createPrimaryButton("", 2);
                        LinearLayout.LayoutParams nextEndParams = new LinearLayout.LayoutParams(Math.min(owner.dp(280), owner.minScreenSize() - owner.dp(64)), owner.dp(50));
                        nextEndParams.topMargin = owner.dp(24);
                        endColumn.addView(owner.nextButton, nextEndParams);
                        owner.secondaryButton = owner.createButton("");
                        LinearLayout.LayoutParams secondaryEndParams = new LinearLayout.LayoutParams(Math.min(owner.dp(280), owner.minScreenSize() - owner.dp(64)), owner.dp(50));
                        secondaryEndParams.topMargin = owner.dp(10);
                        endColumn.addView(owner.secondaryButton, secondaryEndParams);
                        owner.endOverlay.addView(endColumn, new FrameLayout.LayoutParams(-1, -2, 17));
                        owner.endOverlay.setVisibility(8);
                        owner.slidingLayer.addView(owner.endOverlay, new FrameLayout.LayoutParams(-1, -1));

                        owner.episodesPanel = new FrameLayout(owner.activity);
                        owner.episodesPanel.setBackgroundColor(0xf20b0a10);
                        // Clickable so taps on the open panel do not reach the player and gesture
                        // views underneath.
                        owner.episodesPanel.setClickable(true);
                        owner.episodesPanel.setVisibility(8);
                        owner.slidingLayer.addView(owner.episodesPanel, new FrameLayout.LayoutParams(-1, -1));
                        owner.nextCardOverlay = owner.createColumn(17);
                        owner.nextCardOverlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff15131d, 0xff0b0a10}));
                        owner.previewEpisode = owner.createText(24, 0xfff7f4ff, "", true);
                        owner.previewEpisode.setGravity(17);
                        owner.previewSeries = owner.createText(14, 0xffa9a1b8, "", false);
                        owner.previewSeries.setGravity(17);
                        owner.previewSeries.setPadding(owner.dp(32), owner.dp(6), owner.dp(32), 0);
                        owner.nextCardOverlay.addView(owner.previewEpisode);
                        owner.nextCardOverlay.addView(owner.previewSeries);
                        owner.nextCardOverlay.setVisibility(8);
                        // NO_HIDE_DESCENDANTS keeps this hidden card and its texts away from
                        // screen readers.
                        owner.nextCardOverlay.setImportantForAccessibility(4);
                        owner.gestureSurface.addView(owner.nextCardOverlay, new FrameLayout.LayoutParams(-1, -1));
                        // Forward and rewind badges fill the surface; the boolean picks the side.
                        owner.forwardOverlay = new OverlayBadgeView(owner.activity, false);
                        owner.rewindOverlay = new OverlayBadgeView(owner.activity, true);
                        owner.gestureSurface.addView(owner.forwardOverlay, new FrameLayout.LayoutParams(-1, -1));
                        owner.gestureSurface.addView(owner.rewindOverlay, new FrameLayout.LayoutParams(-1, -1));
                        owner.bufferingBar = owner.createSpinner();
                        owner.bufferingBar.setVisibility(8);
                        owner.gestureSurface.addView(owner.bufferingBar, new FrameLayout.LayoutParams(owner.dp(44), owner.dp(44), 17));

                        owner.progressView = new ProgressBarView(owner.activity);
                        owner.progressView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        // A 2dp bar pinned to the bottom edge (gravity 80).
                        owner.gestureSurface.addView(owner.progressView, new FrameLayout.LayoutParams(-1, owner.dp(2), 80));
                        // -- Fast playback hint chip.
                        owner.gestureHint = owner.createChip();
                        owner.gestureHint.setCompoundDrawablePadding(owner.dp(6));
                        owner.gestureHint.setText(TunnelHelper.useEnglish ? "2×  Fast playback" : "2×  Lecture rapide");
                        owner.gestureHint.setVisibility(8);
                        // Gravity 49 is top and horizontal centre. The hint sits at 84dp and the
                        // toast at 132dp, so both can show without overlapping.
                        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(-2, -2, 49);
                        hintParams.topMargin = owner.dp(84);
                        owner.gestureSurface.addView(owner.gestureHint, hintParams);
                        owner.toastView = owner.createChip();
                        owner.toastView.setVisibility(8);
                        owner.toastView.setAccessibilityLiveRegion(1);
                        FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(-2, -2, 49);
                        toastParams.topMargin = owner.dp(132);
                        owner.gestureSurface.addView(owner.toastView, toastParams);
                        // -- Standard controls overlay.
                        FrameLayout controlsContainer = new FrameLayout(owner.activity);
                        owner.controlsLayer = controlsContainer;
                        // Top bar: close on the left, series and episode titles, settings on the right.
                        owner.topBar = new LinearLayout(owner.activity);
                        owner.topBar.setGravity(16);
                        owner.topBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xb3000000, 0}));
                        View textRow = owner.createIconButton(TunnelHelper.useEnglish ? "Close player" : "Fermer le lecteur", 0);
                        textRow.setOnClickListener(new ActionClickListener3(owner, 10));
                        owner.topBar.addView(textRow, new LinearLayout.LayoutParams(owner.dp(48), owner.dp(48)));
                        LinearLayout titleBox = new LinearLayout(owner.activity);
                        titleBox.setOrientation(1);
                        titleBox.setPadding(owner.dp(6), 0, owner.dp(6), 0);
                        owner.seriesTitle = owner.createText(16, 0xfff7f4ff, "", true);
                        owner.seriesTitle.setSingleLine();
                        owner.seriesTitle.setEllipsize(TextUtils.TruncateAt.END);
                        owner.episodeTitleView = owner.createText(13, 0xffa9a1b8, "", false);
                        owner.episodeTitleView.setSingleLine();
                        owner.episodeTitleView.setEllipsize(TextUtils.TruncateAt.END);
                        titleBox.addView(owner.seriesTitle);
                        titleBox.addView(owner.episodeTitleView);
                        // Zero width with weight 1 lets the titles take all space between the two
                        // 48dp buttons.
                        owner.topBar.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1));
                        View settingsRow = owner.createIconButton(TunnelHelper.useEnglish ? "Player settings" : "Réglages du lecteur", 4);
                        settingsRow.setOnClickListener(new ActionClickListener3(owner, 11));
                        owner.topBar.addView(settingsRow, new LinearLayout.LayoutParams(owner.dp(48), owner.dp(48)));
                        owner.controlsLayer.addView(owner.topBar, new FrameLayout.LayoutParams(-1, -2, 48));

                        owner.playPauseButton = new ImageView(owner.activity);
                        owner.playPauseButton.setPadding(owner.dp(22), owner.dp(22), owner.dp(22), owner.dp(22));
                        GradientDrawable circle = new GradientDrawable();
                        circle.setShape(1);
                        circle.setColor(0x66000000);
                        owner.playPauseButton.setBackground(DrawableUtils.rippleCircle(circle));
                        owner.playPauseButton.setImageDrawable(new IconDrawable(3, 0xfff7f4ff));
                        // The button starts in the playing state, so its icon and "Pause"
                        // description must agree with isPlaying set just below.
                        owner.playPauseButton.setContentDescription("Pause");
                        owner.playPauseButton.setOnClickListener(new ActionClickListener3(owner, 12));
                        owner.isPlaying = true;
                        owner.controlsLayer.addView(owner.playPauseButton, new FrameLayout.LayoutParams(owner.dp(76), owner.dp(76), 17));

                        owner.bottomBar = new LinearLayout(owner.activity);
                        owner.bottomBar.setOrientation(1);
                        owner.bottomBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0xd9000000}));
                        // -- Time row above the full-width scrubber.
                        owner.centerControls = new LinearLayout(owner.activity);
                        owner.centerControls.setOrientation(1);
                        LinearLayout timeRow = new LinearLayout(owner.activity);
                        timeRow.setGravity(16);
                        owner.positionLabel = owner.createText(13, 0xfff7f4ff, "0:00 / --:--", false);
                        owner.positionLabel.setTypeface(Typeface.create(DrawableUtils.mediumTypeface, 0));
                        owner.positionLabel.setPadding(owner.dp(8), 0, 0, 0);
                        timeRow.addView(owner.positionLabel, new LinearLayout.LayoutParams(0, -2, 1));
                        owner.fullscreenButton = owner.createIconButton(TunnelHelper.useEnglish ? "Landscape full screen" : "Plein écran paysage", 11);
                        owner.fullscreenButton.setOnClickListener(new ActionClickListener3(owner, 13));
                        owner.fullscreenButton.setVisibility(8);
                        timeRow.addView(owner.fullscreenButton, new LinearLayout.LayoutParams(owner.dp(48), owner.dp(48)));
                        owner.centerControls.addView(timeRow, new LinearLayout.LayoutParams(-1, owner.dp(48)));
                        owner.scrubber = new PlaybackSeekBar(owner.activity);
                        owner.scrubber.setContentDescription(TunnelHelper.useEnglish ? "Position in the episode" : "Position dans l’épisode");
                        // Scrubber callbacks go to the owner through PositionListener.
                        owner.scrubber.listener = new PositionListener(owner);
                        // Pull the bar up toward the time label.
                        LinearLayout.LayoutParams scrubberParams = new LinearLayout.LayoutParams(-1, owner.dp(48));
                        // Negative margin pulls the bar up toward the time label.
                        scrubberParams.topMargin = -owner.dp(10);
                        owner.centerControls.addView(owner.scrubber, scrubberParams);
                        owner.bottomBar.addView(owner.centerControls);
                        ViewGroup actionsRow = new LinearLayout(owner.activity);
                        // -- Five labelled actions.
                        actionsRow.addView(owner.createSettingRow(5, (TunnelHelper.useEnglish ? "Episodes" : "Épisodes"), new ActionClickListener3(owner, 14)), new LinearLayout.LayoutParams(0, -1, 1));
                        // Playback speed; its label is kept so it can be updated later.
                        ViewGroup speedRow = owner.createSettingRow(6, owner.speedLabel(), new ActionClickListener3(owner, 15));
                        // This relies on createSettingRow putting the label TextView at child
                        // index 1; another layout there would break this cast.
                        owner.hintView = (TextView) speedRow.getChildAt(1);
                        actionsRow.addView(speedRow, new LinearLayout.LayoutParams(0, -1, 1));
                        actionsRow.addView(owner.createSettingRow(7, (TunnelHelper.useEnglish ? "Quality" : "Qualité"), new ActionClickListener3(owner, 16)), new LinearLayout.LayoutParams(0, -1, 1));
                        actionsRow.addView(owner.createSettingRow(8, (TunnelHelper.useEnglish ? "Subtitles" : "Sous-titres"), new ActionClickListener3(owner, 17)), new LinearLayout.LayoutParams(0, -1, 1));
                        actionsRow.addView(owner.createSettingRow(9, (TunnelHelper.useEnglish ? "Lock" : "Verrouiller"), new ActionClickListener3(owner, 18)), new LinearLayout.LayoutParams(0, -1, 1));
                        owner.bottomBar.addView(actionsRow, new LinearLayout.LayoutParams(-1, owner.dp(60)));
                        owner.controlsLayer.addView(owner.bottomBar, new FrameLayout.LayoutParams(-1, -2, 80));

                        // -- Status chip in the top-start corner.
                        owner.statusLabel = owner.createChip();
                        owner.statusLabel.setTextSize(15);
                        owner.statusLabel.setVisibility(8);
                        // 8388659 is START|TOP, so the chip follows right-to-left layouts.
                        owner.controlsLayer.addView(owner.statusLabel, new FrameLayout.LayoutParams(-2, -2, 8388659));
                        // Added after the badges, hint and spinner, so the controls draw above
                        // them. nextCard, added later, draws above the controls.
                        owner.gestureSurface.addView(owner.controlsLayer, new FrameLayout.LayoutParams(-1, -1));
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
                        owner.countdownView = new ProgressRing2(owner.activity);
                        cardRow.addView(owner.countdownView, new LinearLayout.LayoutParams(owner.dp(48), owner.dp(48)));
                        LinearLayout cardText = new LinearLayout(owner.activity);
                        cardText.setOrientation(1);
                        cardText.setPadding(owner.dp(12), 0, 0, 0);
                        owner.nextEpisodeText = owner.createText(12, 0xffa9a1b8, "", false);
                        owner.nextEpisodeTitle = owner.createText(16, 0xfff7f4ff, "", true);
                        owner.nextEpisodeTitle.setSingleLine();
                        owner.nextEpisodeTitle.setEllipsize(TextUtils.TruncateAt.END);
                        cardText.addView(owner.nextEpisodeText);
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
                        // Weights 1 : 1.3 give "Watch now" about 57% of the row width left after
                        // the 8dp gap.
                        LinearLayout.LayoutParams watchNextParams = new LinearLayout.LayoutParams(0, owner.dp(48), 1.3f);
                        watchNextParams.leftMargin = owner.dp(8);
                        cardActions.addView(cancelNext, cancelNextParams);
                        cardActions.addView(watchNext, watchNextParams);
                        LinearLayout.LayoutParams cardButtonsParams = new LinearLayout.LayoutParams(-1, -2);
                        cardButtonsParams.topMargin = owner.dp(12);
                        owner.nextCard.addView(cardActions, cardButtonsParams);
                        owner.nextCard.setVisibility(8);
                        // Bottom-end corner (8388693 is END|BOTTOM), at most 320dp wide and never
                        // closer than 32dp in total to the short screen edges.
                        owner.gestureSurface.addView(owner.nextCard, new FrameLayout.LayoutParams(Math.min(owner.dp(320), owner.minScreenSize() - owner.dp(32)), -2, 8388693));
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
                        owner.lockOverlay.setOnClickListener(new ActionClickListener3(owner, 5));
                        owner.lockOverlay.setVisibility(8);
                        // Added to playerRoot after gestureSurface, so the lock pill draws above
                        // the whole surface, including the controls.
                        owner.playerRoot.addView(owner.lockOverlay, new FrameLayout.LayoutParams(-2, owner.dp(52), 17));
                        owner.controlsView = new SlidingPanel(owner.playerRoot, new ControllerTask(owner, 14));
                        owner.playerRoot.setOnApplyWindowInsetsListener(new InsetsListener(0, owner));
                        // Zero insets give a first layout before the real insets reach the
                        // listener set above.
                        owner.applyInsets(0, 0, 0, 0);
                        owner.controlsVisible = true;
                        // Titles and poster are filled in only after every view they write to
                        // exists.
                        owner.updateTitles();
                        owner.updatePoster();
                        owner.dialog.setContentView(owner.playerRoot);
                        Window window = owner.dialog.getWindow();
                        if (window != null) {
                            // Black window and system bars, so no other colour shows around the
                            // video.
                            window.setBackgroundDrawableResource(android.R.color.black);
                            window.setStatusBarColor(Color.BLACK);
                            window.setNavigationBarColor(Color.BLACK);
                            // Display cutout mode exists from API 28. The attributes are copied,
                            // changed and written back, because editing the copy alone has no
                            // effect.
                            if (Build.VERSION.SDK_INT >= 28) {
                                WindowManager.LayoutParams windowParams = window.getAttributes();
                                WindowInsets2.layoutInDisplayCutoutMode(windowParams);
                                window.setAttributes(windowParams);
                            }
                        }

                        // keepScreenOn starts false on a fresh open.
                        owner.keepScreenOn = false;
                        owner.dialog.show();
                        // The full-screen size is set after show(), so it applies to the shown
                        // window.
                        if (window != null) window.setLayout(-1, -1);
                        // System bars are hidden only once the dialog window is showing.
                        owner.hideSystemUi();
                        owner.createPlayer();
                        // Follow connectivity changes while the player is open.
                        if (owner.pipRemoteAction == null) {
                            try {
                                ConnectivityManager connectivity = (ConnectivityManager) owner.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                                owner.pipRemoteAction = new NetworkStateCallback(0, owner);
                                connectivity.registerDefaultNetworkCallback(owner.pipRemoteAction);
                            } catch (RuntimeException ignored) {
                                owner.pipRemoteAction = null;
                            }
                        }
                        owner.showControls();
                        owner.postProgressUpdate();
                    }
                    // These steps run both on a first open and on a refresh of an open player.
                    owner.suggestionsActive = false;
                    owner.handler.removeCallbacks(owner.hideHintRunnable);
                    // Resume from the saved position only if it is still for this episode.
                    PosterImage savedProgress = owner.progressStore.find(series.key);
                    long saved = 0;
                    // Playback resumes only from a record that is not stale and belongs to this
                    // episode (same subtitle); otherwise it starts at 0. target.subtitle must not
                    // be null here.
                    if (savedProgress != null && !savedProgress.stale && target.subtitle.equals(savedProgress.subtitle)) saved = savedProgress.position;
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
                    // Any exception from submit counts as refused.
                    new DeviceAuth(owner).submit(code);
                    ok = true;
                } catch (Exception e) {
                    ok = false;
                }
                final boolean granted = ok;
                // The result goes to the UI thread because the dialog and the input field are
                // views.
                owner.runOnUiThread(new BackgroundAction(owner, granted, d, field, 0));
                return;
            }
            default: {
                MainActivity owner = (MainActivity) this.owner;
                SharedPreferences prefs = (SharedPreferences) state;
                ActivityTask2 preload = (ActivityTask2) payload;
                Handler main = (Handler) extra;
                String found = null;
                // ready is cleared on every run, whether or not the check below happens.
                SeriesUrlPattern.ready = false;
                // Look only once, and only while the activity is focused.
                if (!owner.isFinishing() && owner.hasWindowFocus() && !prefs.getBoolean("checked", false)) {
                    // The flag is saved before reading, so the check never repeats even if the
                    // read below throws.
                    prefs.edit().putBoolean("checked", true).apply();
                    try {
                        ClipboardManager clipboard = (ClipboardManager) owner.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
                        if (clip != null) {
                            for (int i = 0; i < clip.getItemCount(); i++) {
                                // Non-text items are coerced to text, and the first item with a
                                // match wins.
                                CharSequence text = clip.getItemAt(i).coerceToText(owner);
                                Matcher m;
                            {
                                found = text != null && (m = SeriesUrlPattern.seriesUrl.matcher(text)).find()
                                        ? DramaUrls.normalize(m.group()) : null;
                            }
                                if (found != null) break;
                            }
                        }
                    } catch (RuntimeException unsupported) {
                        found = null;
                    }
                    if (found != null) {
                        // The link is handed to preload's activity and page 2 opens there.
                        MainActivity target = preload.activity;
                        target.pendingLink = found;
                        target.openPage(2);
                    } else new Thread(new TaskRunnable(owner.getApplicationContext(), main, preload, 4), "Geny-play-invite").start();
                }
                return;
            }
        }
    }
}
