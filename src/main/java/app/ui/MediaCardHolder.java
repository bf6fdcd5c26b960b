/*
 * Builds one catalogue card through CatalogueView's view factories: a poster frame with overlaid
 * badges and a progress bar, followed by title and subtitle rows. bind fills the text, badges,
 * poster and accessibility text from an item and its optional playback state. It also adds the
 * holder to the screen's boundSlots and records a view. updateTimeLabel can be called again later
 * to refresh the view-count badge from ViewCounter's cache.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import callbacks.RowClickListener;

public final class MediaCardHolder {
    /**
     * The item last passed to bind; it is null until the first bind, and updateTimeLabel then
     * hides its badge.
     */
    public HighlightSpec boundItem;
    public final TextView countBadge;
    public final CatalogueView screen;
    public final TextView durationLabel;
    public final LinearLayout root;
    public final LinearLayout badgeRow;
    /**
     * Cleared on every bind; nothing in this class sets it.
     */
    public BackgroundTask boundSelection;
    public final ImageView poster;
    public final TextView titleLabel;
    public final TextView subtitleLabel;
    public final ProgressBarView progressBar;

    /**
     * showCaption toggles the title row; showDuration shows the progress bar and subtitle and
     * raises the bottom badges from 6 to 10 dp, so they sit clear of the 4 dp bar.
     */
    public MediaCardHolder(CatalogueView catalogueView, boolean showCaption, boolean showDuration) {
        screen = catalogueView;
        root = catalogueView.verticalLayout();
        CardFrameLayout frame = new CardFrameLayout(catalogueView.activity);
        frame.setBackground(catalogueView.roundedBackground(-14804439, 10, 0));
        frame.setClipToOutline(true);
        frame.addView(new GradientOverlayView(catalogueView.activity), new FrameLayout.LayoutParams(-1, -1));
        poster = new ImageView(catalogueView.activity);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // 2 marks the poster as not important for accessibility; root carries the description
        // instead.
        poster.setImportantForAccessibility(2);
        frame.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        badgeRow = catalogueView.horizontalLayout();
        // -2 is WRAP_CONTENT and 51 is top|left gravity; 85 and 83 below pin the count and
        // duration badges to the bottom right and bottom left.
        FrameLayout.LayoutParams lpRow = new FrameLayout.LayoutParams(-2, -2, 51);
        lpRow.setMargins(catalogueView.dp(6f), catalogueView.dp(6f), catalogueView.dp(6f), 0);
        frame.addView(badgeRow, lpRow);
        countBadge = catalogueView.badge("", -871691760);
        FrameLayout.LayoutParams lpBadge = new FrameLayout.LayoutParams(-2, -2, 85);
        lpBadge.setMargins(0, 0, catalogueView.dp(6f), catalogueView.dp(showDuration ? 10f : 6f));
        frame.addView(countBadge, lpBadge);
        durationLabel = catalogueView.badge("", -871691760);
        durationLabel.setVisibility(View.GONE);
        FrameLayout.LayoutParams lpDur = new FrameLayout.LayoutParams(-2, -2, 83);
        lpDur.setMargins(catalogueView.dp(6f), 0, 0, catalogueView.dp(showDuration ? 10f : 6f));
        frame.addView(durationLabel, lpDur);
        progressBar = new ProgressBarView(catalogueView.activity, 0x66000000, -7643914);
        progressBar.setVisibility(showDuration ? View.VISIBLE : View.GONE);
        frame.addView(progressBar, new FrameLayout.LayoutParams(-1, catalogueView.dp(4f), 80));
        root.addView(frame, new LinearLayout.LayoutParams(-1, -2));
        titleLabel = catalogueView.label("", 13f, -527105, false);
        titleLabel.setMaxLines(2);
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        titleLabel.setLineSpacing(catalogueView.dp(1f), 1f);
        titleLabel.setPadding(catalogueView.dp(2f), catalogueView.dp(7f), catalogueView.dp(2f), 0);
        titleLabel.setVisibility(showCaption ? View.VISIBLE : View.GONE);
        root.addView(titleLabel, new LinearLayout.LayoutParams(-1, -2));
        subtitleLabel = catalogueView.label("", 11f, -5660232, false);
        subtitleLabel.setMaxLines(1);
        subtitleLabel.setPadding(catalogueView.dp(2f), catalogueView.dp(3f), catalogueView.dp(2f), 0);
        subtitleLabel.setVisibility(showDuration ? View.VISIBLE : View.GONE);
        root.addView(subtitleLabel, new LinearLayout.LayoutParams(-1, -2));
        // root is focusable and important for accessibility (1), so the whole card is one target
        // carrying the description set in bind.
        root.setFocusable(true);
        root.setImportantForAccessibility(1);
        CatalogueView.applyPressAnimation(root);
        root.setOnClickListener(new RowClickListener(5, this));
    }

    public final void bind(HighlightSpec item, int size, PosterImage state) {
        boundItem = item;
        boundSelection = null;
        String displayName = CatalogueView.displayTitle(item);
        titleLabel.setText(displayName);
        // Badges are rebuilt from scratch; without this, a reused holder would keep the previous
        // item's badges.
        badgeRow.removeAllViews();
        screen.addLanguageBadge(badgeRow, item, true);
        // The count badge shows only for items with more than one episode and no playback state,
        // reading for example "12 ep." or "12 ép." depending on TunnelHelper.useEnglish.
        countBadge.setVisibility((item.episodeCount <= 1 || state != null) ? View.GONE : View.VISIBLE);
        countBadge.setText(item.episodeCount + " " + (TunnelHelper.useEnglish ? "ep." : "ép."));
        screen.boundSlots.add(this);
        ViewCounter.recordView(screen.activity, CatalogueView.lastPathSegment(item));
        updateTimeLabel();
        // A null or blank poster URL clears the image, so a reused card does not keep the previous
        // poster.
        String poster = item.posterUrl == null ? "" : item.posterUrl.trim();
        if (poster.isEmpty()) {
            screen.imageLoader.clearImage(this.poster);
        } else {
            screen.imageLoader.load(this.poster, poster, size);
        }
        String contentDesc;
        if (state != null && CatalogueView.isValidProgress(state)) {
            boolean done = CatalogueView.isFinished(state);
            int seasonNum = state.episodeNumber;
            // A finished episode advances the shown number: episodeNumber 3 marked finished reads
            // "Ep. 4 · up next".
            int displayNum = done ? seasonNum + 1 : seasonNum;
            String label = (TunnelHelper.useEnglish ? "Ep. " : "Ép. ") + displayNum;
            // For example, durationMs 1,500,000 and positionMs 600,000 leave 900,000 ms for
            // formatTime; zero or negative remaining time falls back to the up-next text.
            int timeLeft = state.durationMs - state.positionMs;
            String timeStr = (!done && timeLeft > 0) ? CatalogueView.formatTime(timeLeft) : (TunnelHelper.useEnglish ? "up next" : "à suivre");
            String finalLabel = label + " · " + timeStr;
            subtitleLabel.setText(finalLabel);
            // A finished episode shows an empty bar.
            progressBar.setProgress(done ? 0f : CatalogueView.progressFraction(state));
            contentDesc = displayName + ". " + finalLabel + ". " + (TunnelHelper.useEnglish ? "Resume playback" : "Reprendre la lecture");
        } else {
            subtitleLabel.setText("");
            progressBar.setProgress(0f);
            contentDesc = displayName + ". " + (TunnelHelper.useEnglish ? "View details" : "Voir les détails");
        }
        root.setContentDescription(contentDesc);
    }

    public final void updateTimeLabel() {
        // Despite its name, this fills durationLabel with the cached view count for the item's
        // last path segment; the count is -1 when no item is bound, and any count of 0 or less
        // hides the badge (visibility 8, GONE).
        long views = boundItem == null ? -1 : ViewCounter.getCachedViews(CatalogueView.lastPathSegment(boundItem));
        int visibility = views > 0 ? 0 : 8;
        durationLabel.setVisibility(visibility);
        if (views > 0) durationLabel.setText(ViewCounter.formatViews(views));
    }
}
