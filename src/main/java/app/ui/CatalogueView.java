/*
 * Builds and drives a streaming catalogue's home screen, as views made in code inside one root
 * frame, along with the title detail page, the search layer and the hand-off to the player. The
 * constructor starts loading the progress store on a worker thread, creates the rail list and the
 * grid, and starts the first feed and rail requests. refreshRows then turns the loaded state into
 * the flat row list that the grid adapter shows. Requests go through the repository, and each
 * callback carries a generation, sequence or token taken when the request was made. Opening a
 * title builds the detail page and loads its episodes and a similar rail, and play() passes the
 * chosen episode list to a PlayerController that is created on first use.
 */
package app.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.compat.CatalogFetcher;
import app.compat.DeferredTask;
import app.compat.KeyFunction;
import app.compat.PlatformApiHelpers;
import app.compat.PlayerEventTask;
import app.compat.PositionListener;
import app.compat.TaskRunnable;
import app.core.support.DispatchingCallback;
import app.detail.DetailCallback;
import app.feed.FeedCallback;
import app.index.IndexEntry;
import app.index.TitleIndex;
import app.tasks.ViewTask;

import d2.w0_2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import net.calnorix.geny.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fully native video-streaming home screen and title/player shell. */
public final class CatalogueView {
    /**
     * Matches http or https links, ignoring case, up to the next whitespace; cleanText deletes
     * every match so no raw link reaches a label.
     */
    public static final Pattern URL_PATTERN = Pattern.compile("(?i)https?://[^\\s]+");
    /**
     * Matches the site name as a whole word, with an optional dot and a suffix of two or more
     * letters; cleanText removes it from titles and overviews.
     */
    public static final Pattern SITE_NAME_PATTERN = Pattern.compile("(?i)\\bdramenia(?:\\.[a-z]{2,})?\\b");
    /**
     * Matches control characters except newline and tab; tabs are then collapsed by
     * SPACES_PATTERN, while newlines survive cleanText.
     */
    public static final Pattern CONTROL_PATTERN = Pattern.compile("[\\p{Cntrl}&&[^\\n\\t]]");
    /**
     * Matches runs of spaces and tabs, which cleanText replaces with one space; newlines are not
     * matched, so line breaks are preserved.
     */
    public static final Pattern SPACES_PATTERN = Pattern.compile("[ \\t]+");

    /**
     * These rails are recreated by buildRails on every full reload. dubbedRail stays null when the
     * English interface is active, so every use of it checks for null first.
     */
    public PageState continueRail;
    public PageState dubbedRail;
    public PageState popularRail;
    public PageState featuredRail;
    public PageState newlyAddedRail;
    /**
     * Absolute index into episodes, not into the current page; currentEpisode clamps it to the
     * list bounds before using it.
     */
    public int selectedEpisodeIndex;
    /**
     * Zero-based page of 30 episodes. selectEpisode and syncEpisodeSelection keep it equal to
     * selectedEpisodeIndex / 30, and buildEpisodes clamps it to the page count.
     */
    public int selectedEpisodePage;
    /**
     * Set when openDetail or loadDetail starts the detail request. While it is set and episodes is
     * empty, buildEpisodes shows shimmer cells and play() may wait instead of starting.
     */
    public boolean episodesLoading;
    /**
     * When true and the episode list is empty, buildEpisodes shows a retry card whose message
     * comes from episodesErrorMessage.
     */
    public boolean episodesFailed;
    public boolean episodesStale;
    /**
     * Whether the synopsis is shown in full; openDetail resets it and applyDescriptionState reads
     * it.
     */
    public boolean descriptionExpanded;
    /**
     * Set by play() when it must wait for the episode list before starting a later episode;
     * updatePlayButton then shows a preparing label instead of watch or resume.
     */
    public boolean preparingEpisode;
    /** True once the featured, dubbed and newly added rails have been requested. */
    public boolean railsReady;
    public long lastEventTime;
    public long lastSyncTime;
    /**
     * elapsedRealtime of the last resetAndLoad. Zero means no load has happened yet, and
     * refreshIfStale then does nothing.
     */
    public long lastLoadElapsed;
    public long lastCheckTime;
    /**
     * Day stamp of the last load, year times 1000 plus day of year, so every calendar day maps to
     * a distinct number that refreshIfStale can compare.
     */
    public int lastLoadDay;
    /**
     * The outstanding feed request; loadTitles cancels and clears it on a reset before starting
     * page 1 again.
     */
    public CallbackDispatcher pageRequest;
    /**
     * Once true, most entry points return at once without touching views or starting requests.
     */
    public boolean released;
    public boolean paused;
    /**
     * Incremented on each feed reset; loadTitles gives the current value to its FeedCallback, so a
     * response can be matched to the feed generation that asked for it.
     */
    public int pageToken;
    public boolean stopped;
    /**
     * Reset to zero on a feed reset and by setLanguageMode; in dubbed-only mode maybeLoadMore
     * requests no more pages once it reaches 3.
     */
    public int pagesLoaded;
    /**
     * Set by play(). While true the hero does not advance, refreshIfStale never reloads, and
     * onStart keeps image loading paused.
     */
    public boolean watchStarted;
    /**
     * Incremented each time heroItems is rebuilt by rebuildHero or cleared by reloadAll.
     */
    public int heroVersion;
    /**
     * True from the moment loadTitles starts a page request. Non-reset loadTitles calls and
     * maybeLoadMore do nothing while it is set.
     */
    public boolean loading;
    /**
     * A positive value replaces the display width in screenWidth; zero or less falls back to the
     * display metrics.
     */
    public int widthOverride;
    /**
     * Cleared at the start of each loadTitles; while true, maybeLoadMore requests no further
     * pages.
     */
    public boolean feedFailed;
    /**
     * A positive value replaces the display height in heroHeight; zero or less uses the display
     * metrics.
     */
    public int heightOverride;
    /**
     * Cleared on a feed reset; maybeLoadMore pages further only while it is true.
     */
    public boolean hasMore;
    /**
     * When true, addFilteredTitles keeps only dubbed titles in gridItems, and paging stops after
     * three loaded pages.
     */
    public boolean dubbedOnly;
    /**
     * When true, buildFeaturedRail refreshes the featured rail but leaves the hero carousel as it
     * is; reloadAll clears it.
     */
    public boolean heroLocked;
    /**
     * Holder of the hero row; buildLayout clears it, and canAdvanceHero requires it to be set and
     * attached to a window.
     */
    public CarouselView heroHolder;
    /**
     * The open search layer, or null. Its presence decides which layer closeDetail reveals and
     * keeps the hero timer and stale reload off.
     */
    public CatalogView search;
    /**
     * Root of the detail page while a title is open. openDetail treats null as a first open and
     * animates the page in only then.
     */
    public FrameLayout detailContainer;
    public f2.l_2 detailRefresher;
    public boolean detailRefreshing;
    /**
     * Fallback progress store assigned by play() when waiting on storeTask throws; progressStore()
     * returns it first when it is set.
     */
    public EntertainmentProgressStore store;
    public ScrollView detailScroll;
    /**
     * Created by the first play() call and reused afterwards; lifecycle methods forward to it
     * through runOnMain tasks.
     */
    public PlayerController player;
    public View detailBarBackground;
    public TextView detailTitleBar;
    public TextView playLabel;
    public TextView detailMeta;
    public FrameLayout listContainer;
    public f2.l_2 gridRefresher;
    public LinearLayout playButton;
    public boolean homeRefreshing;
    public LinearLayout episodesContainer;
    public RecyclerView gridView;
    public LinearLayout pageChipRow;
    public GridLayoutManager gridLayoutManager;
    public LinearLayout episodeRowsContainer;
    public HorizontalScrollView pageChipScroll;
    public View headerBackground;
    public ProgressBarView playProgress;
    public View headerScrim;
    public TextView headerTitle;
    public PageState similarRail;
    public CallbackDispatcher detailRequest;
    /**
     * A copy of the title on the detail page, or null when none is open. Hero timers and stale
     * reloads stay off while it is set.
     */
    public HighlightSpec selectedItem;
    /**
     * Kept by play() only when it had to build the episode list itself because none was loaded;
     * null otherwise, as is the list below.
     */
    public HighlightSpec pendingPlayTitle;
    public ArrayList pendingPlayEpisodes;
    /**
     * Incremented by every loadDetail and by closeDetail. The callback keeps the value it was
     * created with, and loadDetail stores its request only while this still matches.
     */
    public int detailSequence;
    /**
     * Runs all timers and deferred work (hero advance, midnight refresh, filter application) on
     * the main looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by every rail list through createRailView. The constructor sets limits of 24 for view
     * type 1 and 12 for type 4 and trims any scrap beyond them.
     */
    public final d2.x0_2 recycledViews = new d2.x0_2();
    /**
     * Row key to adapter id table filled by idFor. Nothing removes entries, so a key keeps the
     * same id across every refreshRows rebuild.
     */
    public final HashMap idByKey = new HashMap<>();
    public final CatalogAdapter adapter = new CatalogAdapter(this, 1);
    /**
     * Flat row list that refreshRows rebuilds. Each entry's sizeBytes holds the idFor id of its
     * key, which refreshFooter and insertRailItems search for.
     */
    public final ArrayList<ItemInfo> rows = new ArrayList<>();
    /**
     * Titles loaded by the feed. While it is empty, refreshRows shows skeletons during a load and
     * a state row otherwise.
     */
    public final ArrayList loadedTitles = new ArrayList<>();
    /** Recommendation batches remain query-scoped until an explicit refresh requests fresher data. */
    public final ArrayList recommendationBatches = new ArrayList<>();
    /**
     * Titles shown as grid cards. setLanguageMode rebuilds it from recommendationBatches through
     * addFilteredTitles whenever the dubbed filter changes.
     */
    public final ArrayList gridItems = new ArrayList<>();
    public final HashSet seenKeys = new HashSet<>();
    /**
     * Up to five titles in the hero carousel, chosen by rebuildHero; refreshFeaturedRail keeps
     * them out of the featured rail.
     */
    public final ArrayList heroItems = new ArrayList<>();
    /**
     * Rails in display order from buildRails: continue, featured, dubbed (French interface only),
     * newly added, popular, then one per remaining category.
     */
    public final ArrayList rails = new ArrayList<>();
    /**
     * Today's picks from buildFeaturedRail, before refreshFeaturedRail removes the hero titles.
     */
    public final ArrayList featuredItems = new ArrayList<>();
    /**
     * Titles buildFeaturedRail prefers over the rest of its pool; resetAndLoad clears it.
     */
    public final ArrayList candidateTitles = new ArrayList<>();
    public final ActionRunnable midnightRefresh = new ActionRunnable(this, 1);
    /** Keys of dubbed titles that were inserted at the front of the dubbed rail. */
    public final HashSet prependedKeys = new HashSet<>();
    public String query = "";
    public int nextPage = 1;
    public final ActionRunnable heroAdvance = new ActionRunnable(this, 2);
    public final ActionRunnable applyFilter = new ActionRunnable(this, 3);
    /** Recently opened titles, least recently used first. */
    public final LinkedHashMap recentTitles = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Card slots currently bound to a title. recycleViewHolder removes a slot when its holder is
     * recycled, and the weak keys let discarded slots fall out without that step.
     */
    public final Set<MediaCardHolder> boundSlots = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Cells of the episode page on screen; buildEpisodeRows rebuilds the list and
     * updateEpisodeCells restyles it.
     */
    public final ArrayList episodeCells = new ArrayList<>();
    /**
     * Never null: openDetail replaces it with a filtered copy of the title's episodes, and
     * closeDetail with an empty list.
     */
    public ArrayList episodes = new ArrayList<>();
    public String episodesErrorMessage = "";
    public String pendingText = "";
    public final LinkedHashSet reportedKeys = new LinkedHashSet<>();
    public final LinkedHashSet visibleKeys = new LinkedHashSet<>();
    public final ActionRunnable updatePlayerUiRunnable = new ActionRunnable(this, 4);
    public final MainActivity activity;
    public final CatalogStore repository;
    public final ImageLoader imageLoader;
    /**
     * Builds the progress store when it is run. progressStore() reads it only once it is done,
     * while play() may wait on it.
     */
    public final FutureTask<EntertainmentProgressStore> storeTask;
    public boolean isEnglish;
    /**
     * Stacks the home list, the search layer and the detail page as children; buildLayout inserts
     * the list at index 0 so the other layers draw above it.
     */
    public final SizeWatchLayout rootFrame;

    public CatalogueView(MainActivity activity) {
        this.activity = activity;
        UrlGuard.appContext = activity.getApplicationContext();
        repository = new CatalogStore();
        imageLoader = new ImageLoader(activity);
        Context appContext = activity.getApplicationContext();
        // The future is only created here; progressStore() returns null until it has completed.
        storeTask = new FutureTask<>(() -> new EntertainmentProgressStore(appContext));
        new Thread(new ActionRunnable(this, 5), "GenyPlay-history-load").start();
        isEnglish = TunnelHelper.useEnglish;
        // Limits pooled scrap for view type 1 to 24, dropping any entries past that from the end
        // of the scrap list.
        w0_2 bucket = recycledViews.b(1);
        bucket.b = 24;
        ArrayList heroScrap = bucket.a;
        while (heroScrap.size() > 24) {
            heroScrap.remove(heroScrap.size() - 1);
        }
        // The same for view type 4, limited to 12.
        w0_2 railBucket = recycledViews.b(4);
        railBucket.b = 12;
        ArrayList railScrap = railBucket.a;
        while (railScrap.size() > 12) {
            railScrap.remove(railScrap.size() - 1);
        }
        rootFrame = new SizeWatchLayout(this, activity);
        rootFrame.setBackgroundColor(-16053744);
        // -1 for both sizes fills the parent.
        rootFrame.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // Rails must exist before buildLayout, whose refreshRows walks them, and before
        // resetAndLoad requests their data.
        buildRails();
        buildLayout();
        resetAndLoad();
        ActionRunnable viewCountListener = new ActionRunnable(this, 6);
        // The listener is published under the same lock used by ViewCounter.
        synchronized (ViewCounter.lock) {
            ViewCounter.listener = viewCountListener;
        }
    }

    /**
     * Joins the category label, episode count, rating, cached view count and, optionally, the
     * cleaned overview, with "  ·  " between parts; a missing part is left out along with its
     * separator. For a title with 12 episodes rated 7.5 in French, the result is "<category>  ·
     * 12 épisodes  ·  ★ 7.5".
     */
    public static SpannableStringBuilder buildMetaLine(HighlightSpec item, boolean withOverview) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Category category = CatalogStore.findCategory(item.category);
        if (category != null) {
            builder.append(TunnelHelper.useEnglish ? category.labelEn : category.labelFr);
        }
        // A stored count of zero or less falls back to the size of the attached episode list, and
        // a null list counts as zero.
        int episodeCount = item.episodeCount;
        if (episodeCount <= 0) {
            ArrayList itemEpisodes = item.episodes;
            episodeCount = itemEpisodes == null ? 0 : itemEpisodes.size();
        }
        if (episodeCount > 0) {
            if (builder.length() > 0) {
                builder.append("  \u00b7  ");
            }
            builder.append(String.valueOf(episodeCount)).append(' ')
                    .append(episodeCount == 1 ? TunnelHelper.useEnglish ? "episode" : "\u00e9pisode"
                            : TunnelHelper.useEnglish ? "episodes" : "\u00e9pisodes");
        }
        double rating = item.rating;
        // Only ratings in the range (0, 10] are shown; NaN, zero and larger values are skipped.
        if (!Double.isNaN(rating) && rating > 0.0 && rating <= 10.0) {
            if (builder.length() > 0) {
                builder.append("  \u00b7  ");
            }
            int start = builder.length();
            builder.append("\u2605 ");
            builder.append(String.format(TunnelHelper.currentLocale(), "%.1f", new Object[]{item.rating}));
            // One colour span covers the star and the number. Flag 33 is exclusive at both ends,
            // so later appends stay uncoloured.
            builder.setSpan(new ForegroundColorSpan(-670639), start, builder.length(), 33);
        }
        // View counts come only from ViewCounter's cache, keyed by lastPathSegment; a count of
        // zero adds nothing.
        long views = ViewCounter.getCachedViews(lastPathSegment(item));
        if (views > 0L) {
            if (builder.length() > 0) {
                builder.append("  \u00b7  ");
            }
            builder.append(ViewCounter.formatViews(views));
        }
        String overview = cleanText(item.overview);
        // The overview is cleaned even when withOverview is false; it is appended only when
        // requested and non-empty.
        if (withOverview && !overview.isEmpty()) {
            if (builder.length() > 0) {
                builder.append("  \u00b7  ");
            }
            builder.append(overview);
        }
        return builder;
    }

    /**
     * A progress is finished when it is marked completed, or when its duration is positive and the
     * position has reached it. For example, 90000 of 90000 ms is finished, while duration 0 is
     * never finished unless completed.
     */
    public static boolean isFinished(PosterImage progress) {
        if (!progress.completed) {
            int duration = progress.durationMs;
            if (duration <= 0 || progress.positionMs < duration) {
                return false;
            }
        }
        return true;
    }

    /**
     * Position over duration, clamped to [0, 1]; for example, 30000 of 120000 ms gives 0.25. A
     * null progress or a duration of zero or less gives 0.
     */
    public static float progressFraction(PosterImage progress) {
        if (progress != null) {
            int duration = progress.durationMs;
            if (duration > 0) {
                return Math.max(0.0F, Math.min(1.0F, (float) progress.positionMs / duration));
            }
        }
        return 0.0F;
    }

    /** Accessible press motion used by card and play-button selectors. */
    public static AnimatorSet pressScaleAnimator(float scale) {
        AnimatorSet animatorSet = new AnimatorSet();
        // The animators have no target; StateListAnimator sets the view it is attached to as their
        // target when it runs them.
        animatorSet.playTogether(ObjectAnimator.ofFloat(null, View.SCALE_X, new float[]{scale}),
                ObjectAnimator.ofFloat(null, View.SCALE_Y, new float[]{scale}));
        animatorSet.setDuration(150L);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        return animatorSet;
    }

    /**
     * Identity key used to remove duplicates across rails, hero, grid and saved picks: the episode
     * URL, then the URL, then the title plus a newline plus the overview, skipping blank values.
     * With none of them the key is empty, so all such titles share one key.
     */
    public static String keyOf(HighlightSpec item) {
        if (hasText(item.episodeUrl)) {
            return item.episodeUrl;
        }
        if (hasText(item.url)) {
            return item.url;
        }
        if (hasText(item.title)) {
            return item.title + "\n" + item.overview;
        }
        return "";
    }

    /** Returns a user-facing title without ever exposing an encoded address. */
    public static String displayTitle(HighlightSpec item) {
        String title = cleanText(item.title);
        // A title that cleanText empties, for example one that held only a link, falls back to a
        // generic label in the interface language.
        if (title.isEmpty()) {
            if (TunnelHelper.useEnglish) {
                return "View this title";
            }
            title = "Voir ce titre";
        }
        return title;
    }

    /**
     * Resumable means valid, not finished, started (position above zero), and saved for exactly
     * this episode, whose page URL is held in subtitle.
     */
    public static boolean isResumable(PosterImage progress, ListItem episode) {
        return isValidProgress(progress) && !isFinished(progress) && progress.positionMs > 0
                && progress.episodePageUrl.equals(episode.subtitle);
    }

    /**
     * Returns the cleaned value, or fallback when cleaning leaves nothing, including for null
     * input.
     */
    public static String cleanOr(String value, String fallback) {
        String cleaned = cleanText(value);
        if (cleaned.isEmpty()) {
            return fallback;
        }
        return cleaned;
    }

    /**
     * Null, empty and whitespace-only strings all count as having no text.
     */
    public static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * False once released, or while the activity is finishing or destroyed.
     */
    public static boolean isAlive(CatalogueView view) {
        Activity activity = view.activity;
        return !view.released && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Returns the episode URL whole when present, otherwise the part of url after its last slash:
     * "a/b/c" gives "c". A url without a slash comes back unchanged because lastIndexOf returns
     * -1, and a null item or url gives "".
     */
    public static String lastPathSegment(HighlightSpec item) {
        String path = "";
        if (item == null) {
            return "";
        }
        if (hasText(item.episodeUrl)) {
            return item.episodeUrl;
        }
        String url = item.url;
        if (url != null) {
            path = url;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Picks up to 14 featured titles for today: titles already chosen today first, then catalogue
     * candidates, then other titles, and titles shown on the previous two days last.
     */
    public static void buildFeaturedRail(CatalogueView view) {
        ArrayList featuredItems = view.featuredItems;
        ArrayList batches = view.recommendationBatches;
        PageState featuredRail = view.featuredRail;
        // Nothing happens until the rails have been requested and the newly added rail has reached
        // state 2 or 3.
        if (!view.released && featuredRail != null && view.railsReady) {
            PageState newlyAddedRail = view.newlyAddedRail;
            if (newlyAddedRail != null) {
                int state = newlyAddedRail.state;
                if (state == 2 || state == 3) {
                    // The pool is the newly added titles, then the first recommendation batch,
                    // then the dubbed rail; for a key that appears more than once, byKey keeps
                    // only the first title seen.
                    ArrayList pool = new ArrayList<>(view.newlyAddedRail.items);
                    if (!batches.isEmpty()) {
                        pool.addAll((Collection) batches.get(0));
                    }
                    PageState dubbedRail = view.dubbedRail;
                    if (dubbedRail != null) {
                        pool.addAll(dubbedRail.items);
                    }
                    long now = System.currentTimeMillis();
                    // Local day number: epoch milliseconds shifted by the zone offset, then
                    // floor-divided by 86,400,000, so the day changes at local midnight rather
                    // than UTC midnight.
                    long today = Math.floorDiv(now + TimeZone.getDefault().getOffset(now), 86400000L);
                    SharedPreferences preferences = view.activity.getSharedPreferences("geny_play_daily", 0);
                    JSONObject days;
                    try {
                        // The stored JSON maps day numbers, as strings, to arrays of the keys
                        // picked that day; unreadable JSON starts over with an empty object.
                        days = new JSONObject(preferences.getString("days", "{}"));
                    } catch (JSONException e) {
                        days = new JSONObject();
                    }
                    HashSet recentKeys = new HashSet<>();
                    // Keys picked on the previous two days are collected so those titles can be
                    // moved to the back.
                    for (int daysAgo = 1; daysAgo <= 2; daysAgo++) {
                        JSONArray keys = days.optJSONArray(String.valueOf(today - daysAgo));
                        if (keys != null) {
                            for (int k = 0; k < keys.length(); k++) {
                                recentKeys.add(keys.optString(k));
                            }
                        }
                    }
                    ArrayList todayKeys = new ArrayList<>();
                    // Today's stored picks are read back in order, so reopening the app on the
                    // same day rebuilds the same selection.
                    JSONArray todayArray = days.optJSONArray(String.valueOf(today));
                    if (todayArray != null) {
                        for (int k = 0; k < todayArray.length(); k++) {
                            todayKeys.add(todayArray.optString(k));
                        }
                    }
                    // The same key function indexes both lists. Candidates go in first and pool
                    // entries only fill keys that are missing, so a candidate's object wins over a
                    // pool copy.
                    KeyFunction keyFunction = new KeyFunction(27);
                    Map candidateMap = TunnelHelper.indexByKey(view.candidateTitles, keyFunction);
                    LinkedHashMap byKey = new LinkedHashMap<>(candidateMap);
                    for (Map.Entry entry : (Set<Map.Entry>) TunnelHelper.indexByKey(pool, keyFunction).entrySet()) {
                        byKey.putIfAbsent((String) entry.getKey(), (HighlightSpec) entry.getValue());
                    }
                    ArrayList picked = new ArrayList<>();
                    HashSet pickedKeys = new HashSet<>();
                    for (int k = 0, size = todayKeys.size(); k < size; k++) {
                        String key = (String) todayKeys.get(k);
                        HighlightSpec item = (HighlightSpec) byKey.get(key);
                        // A stored key whose title is no longer in byKey is dropped, and
                        // pickedKeys stops a key listed twice from being picked twice.
                        if (item != null && pickedKeys.add(key)) {
                            picked.add(item);
                        }
                    }
                    ArrayList preferred = new ArrayList<>();
                    ArrayList fresh = new ArrayList<>();
                    ArrayList repeated = new ArrayList<>();
                    // Each remaining key goes into exactly one group, checked in order: shown
                    // recently, then candidate, then the rest. A candidate shown yesterday
                    // therefore lands in repeated.
                    for (String key : (Set<String>) byKey.keySet()) {
                        if (pickedKeys.contains(key)) {
                            continue;
                        }
                        if (recentKeys.contains(key)) {
                            repeated.add(key);
                            continue;
                        }
                        if (candidateMap.containsKey(key)) {
                            preferred.add(key);
                            continue;
                        }
                        fresh.add(key);
                    }
                    // Seeded per day so the order stays stable for the whole day.
                    long seed = 1000003L * today;
                    // Different seed offsets keep the two shuffles distinct, while both stay fixed
                    // for the day; preferred keeps the candidate order.
                    Collections.shuffle(fresh, new Random(seed + 17L));
                    Collections.shuffle(repeated, new Random(seed + 29L));
                    Object[] groups = {preferred, fresh, repeated};
                    ArrayList groupList = new ArrayList<>(3);
                    for (Object group : groups) {
                        Objects.requireNonNull(group);
                        groupList.add(group);
                    }
                    boolean full = false;
                    // Takes keys group by group until 14 titles are picked; reaching 14 leaves
                    // both loops through the labelled break and sets full.
                    fill:
                    for (Object group : Collections.unmodifiableList(groupList)) {
                        Iterator keyIterator = ((List) group).iterator();
                        while (keyIterator.hasNext()) {
                            String key = (String) keyIterator.next();
                            if (picked.size() >= 14) {
                                full = true;
                                break fill;
                            }
                            HighlightSpec item = (HighlightSpec) byKey.get(key);
                            if (item != null && pickedKeys.add(key)) {
                                picked.add(item);
                            }
                        }
                    }
                    // Cuts the list to its first 14 entries when the loop finished without setting
                    // full.
                    if (!full && picked.size() > 14) {
                        picked = new ArrayList<>(picked.subList(0, 14));
                    }
                    // Only the previous two days and today are written back, so older days drop
                    // out of storage on every save.
                    JSONObject updated = new JSONObject();
                    try {
                        for (int daysAgo = 1; daysAgo <= 2; daysAgo++) {
                            long day = today - daysAgo;
                            JSONArray keys = days.optJSONArray(String.valueOf(day));
                            if (keys != null) {
                                updated.put(String.valueOf(day), keys);
                            }
                        }
                        JSONArray pickedArray = new JSONArray();
                        for (int k = 0, size = picked.size(); k < size; k++) {
                            pickedArray.put(keyOf((HighlightSpec) picked.get(k)));
                        }
                        updated.put(String.valueOf(today), pickedArray);
                        // apply() writes in the background; the selection below is shown without
                        // waiting for it.
                        preferences.edit().putString("days", updated.toString()).apply();
                    } catch (JSONException e) {
                        // The selection is still shown when it cannot be stored.
                    }
                    // State 2 is the same value insertRailItems sets once a rail has items.
                    featuredRail.state = 2;
                    featuredItems.clear();
                    featuredItems.addAll(picked);
                    // refreshFeaturedRail runs here, and rebuildHero calls it again when it
                    // replaces the hero, so the rail ends up without the hero titles either way.
                    view.refreshFeaturedRail();
                    if (!view.heroLocked) {
                        view.rebuildHero();
                    }
                    view.refreshRows();
                    view.notifyPlayerFeatured();
                }
            }
        }
    }

    /**
     * Maps the view types used by refreshRows to holders. Type 1 is the hero carousel, 2 a shimmer
     * sized like the hero, 3 a rail, 4 the category chips, 5 the grid header, 6 a grid card, 9 a
     * rail-shaped placeholder and 10 a text row.
     */
    public static d2.i1_2 createViewHolder(CatalogueView view, int type) {
        switch (type) {
            case 1:
                return new CarouselView(view);
            case 2: {
                FrameLayout layout = new FrameLayout(view.activity);
                // The layout height comes from heroHeight, so the placeholder takes the same space
                // as the hero it stands in for.
                layout.addView(new ShimmerView(view, view.activity, 0), new FrameLayout.LayoutParams(-1, -1));
                layout.setLayoutParams(new d2.t0_2(-1, view.heroHeight()));
                layout.setContentDescription(TunnelHelper.useEnglish ? "Loading the catalogue" : "Chargement du catalogue");
                return new CardViewHolder(layout);
            }
            case 3:
                return new SectionHeaderHolder(view);
            case 4:
                return new CategoryChipHolder(view);
            case 5:
                return new CatalogueHeaderViewHolder(view);
            case 6:
                return new ContainerPanel(view);
            case 9: {
                LinearLayout layout = view.verticalLayout();
                layout.setLayoutParams(new d2.t0_2(-1, -2));
                layout.setPadding(view.horizontalPadding(), view.dp(22.0F), 0, view.dp(4.0F));
                ShimmerView titleShimmer = new ShimmerView(view, view.activity, 4);
                layout.addView(titleShimmer, new LinearLayout.LayoutParams(view.dp(150.0F), view.dp(16.0F)));
                LinearLayout cardRow = view.horizontalLayout();
                // Five skeleton cards at the rail card width, 10 dp apart, under a short shimmer
                // heading, mirror the shape of a loaded rail.
                int cardWidth = view.railCardWidth();
                for (int i = 0; i < 5; i++) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, -2);
                    params.rightMargin = view.dp(10.0F);
                    cardRow.addView(view.cardSkeleton(), params);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                params.topMargin = view.dp(14.0F);
                layout.addView(cardRow, params);
                layout.setContentDescription(TunnelHelper.useEnglish ? "Loading" : "Chargement");
                return new CardViewHolder(layout);
            }
            case 10:
                return new TextRowHolder(view);
            // Every type not listed, including 7 and 8 used by refreshRows, gets a ContainerViewHolder.
            default:
                return new ContainerViewHolder(view);
        }
    }

    /**
     * Releases what a holder was showing when the grid recycles it. A card slot stops its poster
     * load, leaves boundSlots and loses its bindings, while a rail holder stores its layout
     * manager's state in the rail's savedState and detaches from the rail.
     */
    public static void recycleViewHolder(CatalogueView view, d2.i1_2 holder) {
        if (holder instanceof ContainerPanel) {
            MediaCardHolder slot = ((ContainerPanel) holder).content;
            CatalogueView owner = slot.screen;
            owner.imageLoader.clearImage(slot.poster);
            owner.boundSlots.remove(slot);
            slot.boundItem = null;
            slot.boundSelection = null;
            return;
        }
        if (holder instanceof StatusViewHolder) {
            MediaCardHolder slot = ((StatusViewHolder) holder).card;
            if (slot != null) {
                CatalogueView owner = slot.screen;
                owner.imageLoader.clearImage(slot.poster);
                owner.boundSlots.remove(slot);
                slot.boundItem = null;
                slot.boundSelection = null;
            }
        } else if (holder instanceof SectionHeaderHolder) {
            SectionHeaderHolder railHolder = (SectionHeaderHolder) holder;
            PageState rail = railHolder.state;
            if (rail != null) {
                rail.savedState = railHolder.listView.getLayoutManager().b0();
                railHolder.state = null;
            }
        }
    }

    /**
     * Gathers every title the home, detail and search screens know about into one TitleIndex,
     * marking featured and similar entries and attaching category keys, then gives each entry its
     * cached view count. The order of adds is featured, rails, similar, hero, search results,
     * recent titles, feed titles. The continue rail is skipped because its items are built from
     * saved progress.
     */
    public static TitleIndex buildTitleIndex(CatalogueView view, HighlightSpec current) {
        TitleIndex index = new TitleIndex(1);
        ArrayList featuredItems = view.featuredItems;
        if (featuredItems != null) {
            for (int i = 0, size = featuredItems.size(); i < size; i++) {
                IndexEntry entry = index.add((HighlightSpec) featuredItems.get(i));
                if (entry != null) {
                    entry.featured = true;
                }
            }
        }
        ArrayList rails = view.rails;
        for (int i = 0, size = rails.size(); i < size; i++) {
            PageState rail = (PageState) rails.get(i);
            if (rail == view.continueRail) {
                continue;
            }
            int type = rail.kind;
            String key = rail.key;
            ArrayList items = rail.items;
            // Per buildRails, kind 5 is the featured rail, kind 2 the popular rail and kind 3 the
            // category rails; popular and category rails pass different flags to addCategory.
            if (type == 5) {
                if (items == null) {
                    continue;
                }
                for (int k = 0, count = items.size(); k < count; k++) {
                    IndexEntry entry = index.add((HighlightSpec) items.get(k));
                    if (entry != null) {
                        entry.featured = true;
                    }
                }
                continue;
            }
            if (type == 2) {
                index.addCategory(key, items, true);
                continue;
            }
            if (type == 3) {
                index.addCategory(key, items, false);
                continue;
            }
            // The remaining kind here is the dubbed rail, added without a category.
            index.addAll(items);
        }
        // Similar titles count only when the similar rail belongs to the title passed in, matched
        // by URL, so a rail left over from another title is ignored.
        if (view.similarRail != null) {
            HighlightSpec selected = view.selectedItem;
            if (selected != null && current != null) {
                String url = selected.url;
                if (url != null && url.equals(current.url)) {
                    PageState similar = view.similarRail;
                    String key = similar.key;
                    ArrayList items = similar.items;
                    if (items != null) {
                        for (int k = 0, count = items.size(); k < count; k++) {
                            IndexEntry entry = index.add((HighlightSpec) items.get(k));
                            if (entry == null) {
                                continue;
                            }
                            entry.similar = true;
                            // The rail key is attached as a category only when SearchUtils accepts
                            // it as a tag.
                            if (SearchUtils.isValidTag(key)) {
                                entry.categories.add(key);
                            }
                        }
                    }
                }
            }
        }
        index.addAll(view.heroItems);
        CatalogView search = view.search;
        if (search != null) {
            ArrayList results = search.items;
            String category = search.seriesKey;
            // A search scoped to a series key adds its results as a category under that key;
            // otherwise they are added plainly.
            if (category != null) {
                index.addCategory(category, results, false);
            } else {
                index.addAll(results);
            }
        }
        index.addAll(view.recentTitles.values());
        index.addAll(view.loadedTitles);
        // View counts are read from the cache after all adds, so each entry gets exactly one
        // lookup.
        for (IndexEntry entry : (Collection<IndexEntry>) index.entries.values()) {
            entry.viewCount = ViewCounter.getCachedViews(lastPathSegment(entry.item));
        }
        return index;
    }

    /**
     * Requires both page URLs, an episode number of at least 1, and a position and duration that
     * are not negative; null fails.
     */
    public static boolean isValidProgress(PosterImage progress) {
        return progress != null && hasText(progress.seriesPageUrl) && hasText(progress.episodePageUrl)
                && progress.episodeNumber > 0 && progress.positionMs >= 0 && progress.durationMs >= 0;
    }

    /**
     * Pressing scales the view to 96%. The empty state set matches every other state and scales
     * back to full size, and it must come second because StateListAnimator uses the first matching
     * entry.
     */
    public static void applyPressAnimation(ViewGroup viewGroup) {
        StateListAnimator stateListAnimator = new StateListAnimator();
        stateListAnimator.addState(new int[]{android.R.attr.state_pressed}, pressScaleAnimator(0.96F));
        stateListAnimator.addState(new int[0], pressScaleAnimator(1.0F));
        viewGroup.setStateListAnimator(stateListAnimator);
    }

    /**
     * Minutes and zero-padded seconds, with negative input clamped to 0: 125000 ms gives "2:05",
     * and 3,600,000 ms gives "60:00" because hours are not split out.
     */
    public static String formatTime(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        Locale locale = TunnelHelper.currentLocale();
        return String.format(locale, "%d:%02d", new Object[]{seconds / 60, seconds % 60});
    }

    /**
     * Marks the request cancelled once; null or an already cancelled request does nothing.
     */
    public static void cancelRequest(CallbackDispatcher request) {
        if (request != null && !request.cancelled) {
            request.cancelled = true;
            CatalogStore repository = request.handler;
            CatalogFetchTask task = request.pending;
            if (task != null) {
                // Under the repository lock the request leaves its fetch's waiter list, and the
                // fetch loses its in-flight entry only if it is now unwatched, unfinished and
                // still registered under its key.
                synchronized (repository.lock) {
                    task.waiters.remove(request);
                    // The shared fetch is dropped only when no other request still waits for it.
                    if (task.waiters.isEmpty() && !task.finished && repository.inFlight.get(task.key) == task) {
                        repository.inFlight.remove(task.key);
                    } else {
                        task = null;
                    }
                }
                // The shared fetch is cancelled after the lock is released, and only when the
                // check above removed it.
                if (task != null) {
                    task.cancel();
                }
            }
        }
    }

    /**
     * Heading for each rail kind in the interface language. Other kinds, such as 3 for categories,
     * use the category's label, or the raw key when no category matches.
     */
    public static String railTitle(PageState rail) {
        switch (rail.kind) {
            case 0:
                return TunnelHelper.useEnglish ? "Continue watching" : "Continuer \u00e0 regarder";
            case 1:
                return TunnelHelper.useEnglish ? "Dubbed in French" : "Doubl\u00e9s en fran\u00e7ais";
            case 2:
                return TunnelHelper.useEnglish ? "Top 10 today" : "Top 10 aujourd\u2019hui";
            case 4:
                return TunnelHelper.useEnglish ? "You may also like" : "Vous aimerez aussi";
            case 5:
                return TunnelHelper.useEnglish ? "Featured" : "\u00c0 la une";
            default: {
                Category category = CatalogStore.findCategory(rail.key);
                if (category == null) {
                    return rail.key;
                }
                return TunnelHelper.useEnglish ? category.labelEn : category.labelFr;
            }
        }
    }

    /**
     * Removes links, the site name and control characters, then collapses spaces and tabs and
     * trims. Collapsing comes last because removals can leave doubled spaces; for example, "
     * Two\tparts  " becomes "Two parts". Null or empty input gives "".
     */
    public static String cleanText(String value) {
        if (value != null && !value.isEmpty()) {
            String withoutUrls = URL_PATTERN.matcher(value).replaceAll("");
            String withoutSiteName = SITE_NAME_PATTERN.matcher(withoutUrls).replaceAll("");
            String withoutControls = CONTROL_PATTERN.matcher(withoutSiteName).replaceAll("");
            return SPACES_PATTERN.matcher(withoutControls).replaceAll(" ").trim();
        }
        return "";
    }

    /**
     * Copies the title's episodes into a new list without nulls; a null source list gives an empty
     * list.
     */
    public static ArrayList episodesOf(HighlightSpec item) {
        ArrayList list = new ArrayList<>();
        ArrayList itemEpisodes = item.episodes;
        if (itemEpisodes != null) {
            for (int i = 0, size = itemEpisodes.size(); i < size; i++) {
                ListItem episode = (ListItem) itemEpisodes.get(i);
                if (episode != null) {
                    list.add(episode);
                }
            }
        }
        return list;
    }

    /** Keeps the featured rail free of the titles already shown in the hero carousel. */
    public final void refreshFeaturedRail() {
        PageState rail = featuredRail;
        if (rail != null) {
            HashSet keys = rail.seenKeys;
            ArrayList items = rail.items;
            HashSet heroKeys = new HashSet<>();
            for (int i = 0, size = heroItems.size(); i < size; i++) {
                heroKeys.add(keyOf((HighlightSpec) heroItems.get(i)));
            }
            // Items and seenKeys are rebuilt from featuredItems on every call, so a title that
            // leaves the hero comes back into the rail.
            items.clear();
            keys.clear();
            for (int i = 0, size = featuredItems.size(); i < size; i++) {
                HighlightSpec item = (HighlightSpec) featuredItems.get(i);
                // seenKeys also removes duplicate keys within featuredItems itself.
                if (!heroKeys.contains(keyOf(item)) && keys.add(keyOf(item))) {
                    items.add(item);
                }
            }
            rail.cancelLoad();
        }
    }

    /**
     * A rounded fill with a mask of the same radius, so the ripple stays inside the corners;
     * radius is in dp.
     */
    public final RippleDrawable rippleBackground(int color, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(868254972), roundedBackground(color, radius, 0),
                roundedBackground(-1, radius, 0));
    }

    /**
     * Moves the selection to the episode the saved progress points at. When that episode is on
     * another page of 30, the page chips and cells are rebuilt (index 45 means page 1); otherwise
     * the cells are only restyled. With no match nothing changes.
     */
    public final void syncEpisodeSelection() {
        if (!episodes.isEmpty()) {
            int index = resumeIndex(currentProgress());
            if (index >= 0) {
                int page = index / 30;
                selectedEpisodeIndex = index;
                if (page != selectedEpisodePage) {
                    selectedEpisodePage = page;
                    if (episodeRowsContainer != null) {
                        updatePageChips();
                        buildEpisodeRows();
                    }
                } else {
                    updateEpisodeCells();
                }
                updatePlayButton();
            }
        }
    }

    public final LinearLayout horizontalLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(0);
        return layout;
    }

    /**
     * A centred message with an optional full-width retry button below it; a null buttonText gives
     * just the text.
     */
    public final LinearLayout messageBlock(String message, String buttonText, Runnable action) {
        LinearLayout layout = verticalLayout();
        layout.setGravity(1);
        layout.setPadding(0, dp(10.0F), 0, dp(10.0F));
        TextView text = label(message, 13.0F, -5660232, false);
        text.setGravity(17);
        text.setLineSpacing(dp(3.0F), 1.0F);
        layout.addView(text, new LinearLayout.LayoutParams(-1, -2));
        if (buttonText != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48.0F));
            params.topMargin = dp(12.0F);
            layout.addView(actionButton(buttonText, "retry", false, action), params);
        }
        return layout;
    }

    /** Index of the episode to continue with, or -1 when the progress does not match the list. */
    public final int resumeIndex(PosterImage progress) {
        if (isValidProgress(progress)) {
            int index = episodeIndexOf(progress.episodePageUrl);
            // An unknown episode gives -1 and an unfinished one its own index. A finished one
            // moves on to the next: finished index 4 of 10 gives 5, while finishing the last
            // episode gives -1.
            if (index < 0 || !isFinished(progress)) {
                return index;
            }
            index++;
            if (index < episodes.size()) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Null while the progress store is still loading or when no title is open; otherwise the saved
     * progress for the title's URL, which may itself be null.
     */
    public final PosterImage currentProgress() {
        EntertainmentProgressStore progressStore = progressStore();
        if (progressStore != null) {
            HighlightSpec selected = selectedItem;
            if (selected != null) {
                return progressStore.get(selected.url);
            }
        }
        return null;
    }

    /**
     * The gradient runs left to right under a rounded mask of the same radius, so the ripple keeps
     * the corners.
     */
    public final RippleDrawable gradientRipple(int radius) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{-7643914, -4160260});
        gradient.setCornerRadius(dp(radius));
        return new RippleDrawable(ColorStateList.valueOf(1090519039), gradient, roundedBackground(-1, radius, 0));
    }

    /**
     * Splits the padded width among columnCount cards with 10 dp gaps between them. For example,
     * 1080 px at density 3 has 48 px padding and 3 columns: (1080 - 96 - 60) / 3 = 308 px.
     */
    public final int cardWidth() {
        int columns = columnCount();
        return (screenWidth() - horizontalPadding() * 2 - dp(10.0F) * (columns - 1)) / columns;
    }

    /** Reloads the home screen a few seconds after the next local midnight. */
    public final void scheduleMidnightRefresh() {
        // Removing first ensures only one midnight refresh is ever pending.
        mainHandler.removeCallbacks(midnightRefresh);
        long now = System.currentTimeMillis();
        // The delay is the UTC time of the next local midnight, plus 5 seconds, minus now, but at
        // least one minute. At 23:59:58 local the raw delay of 7 seconds becomes 60 seconds.
        mainHandler.postDelayed(midnightRefresh,
                Math.max(60000L,
                        (Math.floorDiv(TimeZone.getDefault().getOffset(now) + now, 86400000L) + 1L)
                                * 86400000L - TimeZone.getDefault().getOffset(now) + 5000L - now));
    }

    /**
     * Adds the dubbed titles of a page to the dubbed rail, appending them or placing them right
     * after the earlier prepended block. The rail is then moved to a loaded state. If it already
     * has a row, only rail.cancelLoad() is called; otherwise the rows are rebuilt once feed titles
     * exist.
     */
    public final void insertRailItems(ArrayList list, boolean prepend) {
        PageState rail = dubbedRail;
        if (rail != null) {
            ArrayList items = rail.items;
            if (list != null) {
                int insertAt = 0;
                HashSet prepended = prependedKeys;
                // insertAt skips past the titles prepended earlier, so a new prepended batch goes
                // after them; with two at the front, the next batch starts at index 2 in arrival
                // order.
                while (prepend && insertAt < items.size()
                        && prepended.contains(keyOf((HighlightSpec) items.get(insertAt)))) {
                    insertAt++;
                }
                boolean added = false;
                for (int i = 0, size = list.size(); i < size; i++) {
                    HighlightSpec item = (HighlightSpec) list.get(i);
                    // Only dubbed titles are taken, and rail.seenKeys rejects any key already in the
                    // rail, so repeated pages add no duplicates.
                    if (item != null && item.dubbed && rail.seenKeys.add(keyOf(item))) {
                        if (prepend) {
                            prepended.add(keyOf(item));
                            items.add(insertAt, item);
                            insertAt++;
                        } else {
                            items.add(item);
                        }
                        added = true;
                    }
                }
                if (!added) {
                    return;
                }
                // A rail in state 0 or 3 moves to 2 once it has items; any other state is kept.
                int state = rail.state;
                if (state == 0 || state == 3) {
                    rail.state = 2;
                }
                CatalogueView owner = rail.catalogue;
                // Uses the same key format as addRailRow, so the id matches the rail's row when
                // one exists.
                long railId = owner.idFor("rail:" + rail.kind + ":" + rail.key);
                ArrayList ownerRows = owner.rows;
                for (int i = 0, size = ownerRows.size(); i < size; i++) {
                    if (((ItemInfo) ownerRows.get(i)).sizeBytes == railId) {
                        rail.cancelLoad();
                        return;
                    }
                }
                // Rail rows appear in refreshRows only once the feed has titles, so with an empty
                // feed a rebuild is skipped.
                if (!loadedTitles.isEmpty()) {
                    refreshRows();
                }
            }
        }
    }

    /**
     * Restarts the 6-second hero timer. It is reposted only when canAdvanceHero allows, so calling
     * this also stops the carousel when it should stay still.
     */
    public final void scheduleHeroAdvance() {
        mainHandler.removeCallbacks(heroAdvance);
        if (canAdvanceHero()) {
            mainHandler.postDelayed(heroAdvance, 6000L);
        }
    }

    /**
     * The hero is 1.2 times the width, capped at 66% of the height, and never below 360 dp. For
     * example, 1080 x 2340 px at density 3 gives min(1296, 1544) = 1296, which is above the 1080
     * px floor.
     */
    public final int heroHeight() {
        int height = heightOverride <= 0 ? activity.getResources().getDisplayMetrics().heightPixels : heightOverride;
        return Math.max(dp(360.0F), Math.min(Math.round(screenWidth() * 1.2F), Math.round(height * 0.66F)));
    }

    /**
     * With a URL, that episode is selected; with null, the resume episode from saved progress.
     * When nothing matches, episode 0 stays selected. The page always follows the index, so index
     * 61 gives page 2.
     */
    public final void selectEpisode(String url) {
        selectedEpisodeIndex = 0;
        int index;
        if (url != null) {
            index = episodeIndexOf(url);
        } else {
            index = resumeIndex(currentProgress());
        }
        if (index >= 0) {
            selectedEpisodeIndex = index;
        }
        selectedEpisodePage = selectedEpisodeIndex / 30;
    }

    /**
     * Hides the soft keyboard for the root window and clears focus from the search field when
     * search is open.
     */
    public final void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(rootFrame.getWindowToken(), 0);
        }
        CatalogView screen = search;
        if (screen != null) {
            View input = screen.searchField;
            if (input != null) {
                input.clearFocus();
            }
        }
    }

    /**
     * Switches the dubbed-only filter. The grid is rebuilt from every recommendation batch, the
     * page count resets, and the rows and search results are rebuilt; applyFilter is posted to run
     * after this pass. Setting the current mode again does nothing.
     */
    public final void setLanguageMode(boolean dubbed) {
        if (dubbedOnly == dubbed) {
            return;
        }
        dubbedOnly = dubbed;
        gridItems.clear();
        for (int i = 0, size = recommendationBatches.size(); i < size; i++) {
            addFilteredTitles((List) recommendationBatches.get(i));
        }
        pagesLoaded = 0;
        refreshRows();
        CatalogView screen = search;
        if (screen != null) {
            screen.rebuildRows();
        }
        mainHandler.post(applyFilter);
    }

    /**
     * Returns the fallback store when it is set, otherwise the loaded store once storeTask is
     * done. It never blocks, and returns null while loading or when loading threw.
     */
    public final EntertainmentProgressStore progressStore() {
        EntertainmentProgressStore current = store;
        if (current != null) {
            return current;
        }
        if (!storeTask.isDone()) {
            return null;
        }
        try {
            return storeTask.get();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Radius is in dp; a stroke colour of 0 means no border.
     */
    public final GradientDrawable roundedBackground(int color, int radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (strokeColor != 0) {
            drawable.setStroke(dp(1.0F), strokeColor);
        }
        return drawable;
    }

    /**
     * A 22 dp icon centred (gravity 17) in a round ripple; the caller's layout params give the
     * touch size, and clicks go through GuardedClickListener.
     */
    public final FrameLayout iconButton(String icon, String description, int color, Runnable action) {
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackground(rippleBackground(0, 24));
        layout.addView(new IconView2(activity, icon, color), new FrameLayout.LayoutParams(dp(22.0F), dp(22.0F), 17));
        layout.setContentDescription(description);
        layout.setFocusable(true);
        layout.setOnClickListener(new GuardedClickListener(this, action, 1));
        return layout;
    }

    /**
     * 32 dp of side padding when the width is above 900 dp, otherwise 16 dp; a widthOverride
     * decides through screenWidth.
     */
    public final int horizontalPadding() {
        return dp(screenWidth() > dp(900.0F) ? 32.0F : 16.0F);
    }

    /**
     * Hands out ids 1, 2, 3 and so on in first-seen order, and returns the same id for a key every
     * time after. This keeps adapter ids stable when refreshRows rebuilds the list.
     */
    public final long idFor(String key) {
        Long id = (Long) idByKey.get(key);
        if (id == null) {
            id = idByKey.size() + 1L;
            idByKey.put(key, id);
        }
        return id;
    }

    /**
     * A placeholder card with a shimmer poster and a shorter shimmer title line, hidden from
     * accessibility (2) so screen readers hear only the container's description.
     */
    public final LinearLayout cardSkeleton() {
        LinearLayout layout = verticalLayout();
        CardFrameLayout poster = new CardFrameLayout(activity);
        poster.addView(new ShimmerView(this, activity, 10), new FrameLayout.LayoutParams(-1, -1));
        layout.addView(poster, new LinearLayout.LayoutParams(-1, -2));
        ShimmerView titleShimmer = new ShimmerView(this, activity, 4);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(10.0F));
        params.topMargin = dp(9.0F);
        params.rightMargin = dp(18.0F);
        layout.addView(titleShimmer, params);
        layout.setImportantForAccessibility(2);
        return layout;
    }

    /**
     * Linear search by episode page URL, which is held in subtitle; returns -1 when absent. url
     * must not be null.
     */
    public final int episodeIndexOf(String url) {
        for (int i = 0; i < episodes.size(); i++) {
            if (url.equals(((ListItem) episodes.get(i)).subtitle)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Enough skeleton rows for count cards, rounded up and at least one: 10 cards in 3 columns
     * give 4 rows.
     */
    public final LinearLayout gridSkeleton(int count) {
        LinearLayout layout = verticalLayout();
        int columns = columnCount();
        for (int i = 0; i < Math.max(1, (count + columns - 1) / columns); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(16.0F);
            layout.addView(gridSkeletonRow(), params);
        }
        layout.setContentDescription(TunnelHelper.useEnglish ? "Loading" : "Chargement");
        return layout;
    }

    /**
     * One row of columnCount skeleton cards at cardWidth, with a 10 dp gap before every card but
     * the first.
     */
    public final LinearLayout gridSkeletonRow() {
        LinearLayout layout = horizontalLayout();
        int columns = columnCount();
        int width = cardWidth();
        for (int i = 0; i < columns; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, -2);
            if (i > 0) {
                params.leftMargin = dp(10.0F);
            }
            layout.addView(cardSkeleton(), params);
        }
        layout.setContentDescription(TunnelHelper.useEnglish ? "More stories are on their way\u2026"
                : "D\u2019autres histoires arrivent\u2026");
        return layout;
    }

    /**
     * Starts loading a rail unless it is already in state 1. It resets the rail, bumps its
     * generation and sets state 1, then loads by kind: dubbed through loadDubbedRail, continue
     * rebuilt from local progress, featured through the list fetch, and anything else through
     * loadCategory. Callbacks receive the new generation.
     */
    public final void loadRail(PageState rail) {
        if (!released && rail != null) {
            int state = rail.state;
            if (state != 1) {
                boolean wasFailed = state == 3;
                rail.reset();
                int generation = ++rail.generation;
                rail.state = 1;
                rail.query = "";
                if (wasFailed) {
                    rail.cancelLoad();
                }
                int type = rail.kind;
                if (type == 1) {
                    loadDubbedRail(rail);
                    return;
                }
                if (type == 0) {
                    rebuildContinueRail();
                    return;
                }
                if (type == 5) {
                    ListLoadCallback callback = new ListLoadCallback(this, rail.generation, rail, 1);
                    // A closed repository gets a dispatcher without a callback instead of a fetch.
                    rail.request = repository.closed ? new CallbackDispatcher(repository, null)
                            : repository.fetch("f:", false, repository.listExecutor,
                                    new CatalogFetcher(9, repository), callback);
                    return;
                }
                rail.request = repository.loadCategory(1, rail.key, new ListLoadCallback(this, generation, rail, 0));
            }
        }
    }

    /**
     * Text size is in sp, the default unit of setTextSize; font padding is turned off so text
     * lines up tightly with icons.
     */
    public final TextView label(String text, float size, int color, boolean medium) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", 0));
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Similar titles come from the title's own category when CatalogStore knows it, otherwise from
     * "populer". The new rail replaces similarRail before it starts loading.
     */
    public final void loadSimilar() {
        HighlightSpec selected = selectedItem;
        if (selected == null) {
            return;
        }
        String key = hasText(selected.category) && CatalogStore.findCategory(selectedItem.category) != null
                ? selectedItem.category : "populer";
        loadRail(similarRail = new PageState(this, 4, key));
    }

    /**
     * Tears down the detail page. It bumps detailSequence, cancels the detail request, resets and
     * drops the similar rail, clears the selection and every detail view field, shows the covered
     * layer again and animates the page out. Because the view fields are nulled first, methods
     * that check them skip the departing views.
     */
    public final void closeDetail() {
        if (!released && detailContainer != null) {
            detailSequence++;
            cancelRequest(detailRequest);
            detailRequest = null;
            PageState similar = similarRail;
            if (similar != null) {
                similar.reset();
                similarRail = null;
            }
            selectedItem = null;
            episodes = new ArrayList<>();
            episodesLoading = false;
            episodesFailed = false;
            detailRefreshing = false;
            preparingEpisode = false;
            FrameLayout container = detailContainer;
            detailContainer = null;
            detailScroll = null;
            detailRefresher = null;
            episodeRowsContainer = null;
            pageChipRow = null;
            episodesContainer = null;
            playButton = null;
            detailMeta = null;
            detailTitleBar = null;
            playLabel = null;
            playProgress = null;
            pageChipScroll = null;
            episodeCells.clear();
            CatalogView screen = search;
            View visibleLayer;
            // The covered layer is the search screen when one is open, otherwise the home list.
            if (screen != null) {
                visibleLayer = screen.root;
            } else {
                visibleLayer = listContainer;
            }
            if (visibleLayer != null) {
                visibleLayer.setVisibility(View.VISIBLE);
            }
            animateOut(container);
            CatalogView current = search;
            if (current != null) {
                current.rebuildRows();
            }
            refreshIfStale();
            scheduleHeroAdvance();
        }
    }

    /**
     * A boxed card with an icon, title, message and an optional primary button. The button needs
     * both text and action, and uses the retry icon only when the card's icon is "retry",
     * otherwise an arrow.
     */
    public final LinearLayout stateCard(String icon, String title, String message, String buttonText, Runnable action) {
        LinearLayout layout = verticalLayout();
        layout.setGravity(17);
        layout.setPadding(dp(24.0F), dp(30.0F), dp(24.0F), dp(30.0F));
        layout.setBackground(roundedBackground(-15396067, 18, -13883848));
        FrameLayout iconFrame = new FrameLayout(activity);
        iconFrame.setBackground(roundedBackground(-14804439, 30, 0));
        iconFrame.addView(new IconView2(activity, icon, -4160260), new FrameLayout.LayoutParams(dp(26.0F), dp(26.0F), 17));
        layout.addView(iconFrame, new LinearLayout.LayoutParams(dp(60.0F), dp(60.0F)));
        TextView titleView = label(title, 19.0F, -527105, true);
        titleView.setGravity(17);
        titleView.setPadding(0, dp(18.0F), 0, dp(8.0F));
        layout.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
        TextView messageView = label(message, 14.0F, -5660232, false);
        messageView.setGravity(17);
        messageView.setLineSpacing(dp(4.0F), 1.0F);
        layout.addView(messageView, new LinearLayout.LayoutParams(-1, -2));
        if (buttonText != null && action != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48.0F));
            params.topMargin = dp(22.0F);
            layout.addView(actionButton(buttonText, !icon.equals("retry") ? "arrow" : "retry", true, action), params);
        }
        return layout;
    }

    /**
     * Requests one page of one dubbed source, with loadAttempts as the source index and retryCount
     * as the page number (0 becomes 1). A request already in flight makes it return. appending
     * records whether the rail already has items.
     */
    public final void loadDubbedRail(PageState rail) {
        if (!released && rail.request == null) {
            if (rail.retryCount == 0) {
                rail.retryCount = 1;
            }
            int generation = rail.generation;
            int sourceIndex = rail.loadAttempts;
            int page = rail.retryCount;
            rail.appending = !rail.items.isEmpty();
            LoadRequest callback = new LoadRequest(this, generation, rail, page, sourceIndex);
            CallbackDispatcher request;
            if (repository.closed) {
                request = new CallbackDispatcher(repository, null);
            } else if (sourceIndex >= 0 && sourceIndex < CatalogStore.DUBBED_SOURCES.length && page >= 1 && page <= 10000) {
                String source = CatalogStore.DUBBED_SOURCES[sourceIndex];
                // The key "v:<source>:<page>" is what the repository's in-flight map uses, so
                // identical page requests meet on one fetch.
                request = repository.fetch("v:" + sourceIndex + ":" + page, false, repository.listExecutor,
                        new QueryJob(repository, page, source, 0), callback);
            } else {
                ApiException error = new ApiException(3, 0);
                request = new CallbackDispatcher(repository, callback);
                request.dispatch(null, error);
            }
            rail.request = request;
        }
    }

    /**
     * Stops the detail refresh spinner and returns whether a refresh was marked as running.
     */
    public final boolean finishDetailRefresh() {
        boolean wasRefreshing = detailRefreshing;
        detailRefreshing = false;
        f2.l_2 refresher = detailRefresher;
        if (refresher != null) {
            refresher.setRefreshing(false);
        }
        return wasRefreshing;
    }

    /**
     * Clears railsReady and the featured candidates, restarts the feed from page 1, requests the
     * featured, dubbed and newly added rails, records the load time and day for refreshIfStale,
     * and rearms the midnight timer.
     */
    public final void resetAndLoad() {
        railsReady = false;
        candidateTitles.clear();
        loadTitles(true);
        loadRail(featuredRail);
        PageState dubbed = dubbedRail;
        if (dubbed != null) {
            loadRail(dubbed);
        }
        loadRail(newlyAddedRail);
        lastLoadElapsed = SystemClock.elapsedRealtime();
        Calendar calendar = Calendar.getInstance();
        // For example, day 45 of year Y gives Y * 1000 + 45; the day of year never reaches 1000,
        // so stamps never collide.
        lastLoadDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
        scheduleMidnightRefresh();
    }

    /**
     * Selected chips get the gradient fill and light text, others a flat fill with a border; the 5
     * dp vertical inset makes the visible pill shorter than the touch area.
     */
    public final void styleChip(TextView view, boolean selected) {
        view.setSelected(selected);
        view.setTextColor(selected ? -527105 : -2699038);
        GradientDrawable drawable;
        if (selected) {
            drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{-7643914, -4160260});
        } else {
            drawable = new GradientDrawable();
            drawable.setColor(-15396067);
            drawable.setStroke(dp(1.0F), -13883848);
        }
        drawable.setCornerRadius(dp(19.0F));
        GradientDrawable mask = roundedBackground(-1, 19, 0);
        // Padding is saved before setBackground and restored after, because a background with
        // padding, as an InsetDrawable has, replaces the view's own padding.
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        view.setBackground(new InsetDrawable(new RippleDrawable(ColorStateList.valueOf(1090519039), drawable, mask),
                0, dp(5.0F), 0, dp(5.0F)));
        view.setPadding(paddingLeft, view.getPaddingTop(), paddingRight, view.getPaddingBottom());
    }

    /**
     * Requests the next feed page, or page 1 after clearing all feed state when reset is true;
     * without reset, a load already running makes it do nothing. A reset cancels the old request
     * and bumps pageToken, so the new callback carries a token the old one does not.
     */
    public final void loadTitles(boolean reset) {
        if (!released && (reset || !loading)) {
            if (reset) {
                cancelRequest(pageRequest);
                pageRequest = null;
                pageToken++;
                nextPage = 1;
                loadedTitles.clear();
                recommendationBatches.clear();
                gridItems.clear();
                seenKeys.clear();
                hasMore = false;
                pagesLoaded = 0;
            }
            int token = pageToken;
            int page = nextPage;
            loading = true;
            feedFailed = false;
            query = "";
            // A reset redraws every row to show skeletons, while a next-page load only updates the
            // footer row.
            if (reset) {
                refreshRows();
            } else {
                refreshFooter();
            }
            FeedCallback callback = new FeedCallback(this, token, page, 3);
            CallbackDispatcher request = repository.loadFeed(page, "", callback);
            // The request is kept only if, after loadFeed returns, loading is still set and no
            // reset has changed the token.
            if (loading && token == pageToken) {
                pageRequest = request;
            }
        }
    }

    /**
     * Collapsed shows three lines ending in an ellipsis; expanded lifts the limit. The toggle
     * label follows the same state.
     */
    public final void applyDescriptionState(TextView description, TextView toggle) {
        description.setMaxLines(descriptionExpanded ? Integer.MAX_VALUE : 3);
        description.setEllipsize(descriptionExpanded ? null : TextUtils.TruncateAt.END);
        if (toggle != null) {
            toggle.setText(descriptionExpanded ? TunnelHelper.useEnglish ? "Less" : "Moins"
                    : TunnelHelper.useEnglish ? "More" : "Plus");
        }
    }

    /**
     * Restyles each chip by its position against the selected page, then posts a DeferredAction
     * with the scroll view, page and row to run after this pass.
     */
    public final void updatePageChips() {
        if (pageChipRow != null && pageChipScroll != null) {
            for (int i = 0; i < pageChipRow.getChildCount(); i++) {
                styleChip((TextView) pageChipRow.getChildAt(i), i == selectedEpisodePage);
            }
            HorizontalScrollView scroll = pageChipScroll;
            LinearLayout row = pageChipRow;
            scroll.post(new DeferredAction(this, scroll, selectedEpisodePage, row));
        }
    }

    /** Loads the next feed page once the grid is scrolled close to its end. */
    public final void maybeLoadMore() {
        // Stops while a load runs, after a failure, when the feed has no more pages or no titles,
        // and in dubbed-only mode after three pages.
        if (!released && gridView != null && !loading && !feedFailed && hasMore && !loadedTitles.isEmpty()
                && (!dubbedOnly || pagesLoaded < 3)) {
            int last = gridLayoutManager.H0();
            // Loads more when the position H0 reports is within F * 3 of the last row; a negative
            // position means nothing to measure.
            if (last >= 0 && last >= rows.size() - 1 - gridLayoutManager.F * 3) {
                loadTitles(false);
            }
        }
    }

    /**
     * Restyles each cell against the selection and saved progress. Watched cells get a check and
     * dimmer text; the resumable cell shows a progress bar; the selected cell gets the gradient.
     * With progress on unfinished episode 5, episodes 1 to 4 count as watched.
     */
    public final void updateEpisodeCells() {
        ArrayList cells = episodeCells;
        if (!cells.isEmpty()) {
            PosterImage progress = currentProgress();
            for (int i = 0, size = cells.size(); i < size; i++) {
                EpisodeItemView cell = (EpisodeItemView) cells.get(i);
                int index = cell.index;
                boolean selected = index == selectedEpisodeIndex;
                ProgressBarView progressBar = cell.bar;
                View cellView = cell.container;
                CatalogueView owner = cell.host;
                ListItem episode = (ListItem) owner.episodes.get(index);
                int number = episode.sortOrder;
                // Episodes without a positive sortOrder are numbered by position, index 0 being
                // episode 1.
                if (number <= 0) {
                    number = index + 1;
                }
                boolean watched = true;
                boolean resumable;
                // Watched means numbered below the progress episode, or equal to it when finished;
                // invalid progress marks nothing watched.
                if (isValidProgress(progress)) {
                    int current = progress.episodeNumber;
                    if (number >= current && (number != current || !isFinished(progress))) {
                        watched = false;
                    }
                    resumable = isResumable(progress, episode);
                } else {
                    resumable = false;
                    watched = false;
                }
                if (selected) {
                    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                            new int[]{-7643914, -4160260});
                    drawable.setCornerRadius(owner.dp(10.0F));
                    cellView.setBackground(new RippleDrawable(ColorStateList.valueOf(1090519039), drawable,
                            owner.roundedBackground(-1, 10, 0)));
                } else {
                    cellView.setBackground(owner.rippleBackground(watched ? -15396067 : -14804439, 10));
                }
                int textColor = -527105;
                if (!selected && watched) {
                    textColor = -1935040072;
                }
                cell.label.setTextColor(textColor);
                // The check is hidden on the selected cell even when that episode was watched.
                cell.check.setVisibility(watched && !selected ? View.VISIBLE : View.GONE);
                progressBar.setVisibility(resumable ? View.VISIBLE : View.GONE);
                if (resumable) {
                    progressBar.setProgress(progressFraction(progress));
                }
                cellView.setSelected(selected);
            }
        }
    }

    /**
     * Only a player that has been used for playback hears about the new featured set, through a
     * ControllerTask run on its main thread.
     */
    public final void notifyPlayerFeatured() {
        PlayerController screen = player;
        if (screen != null && watchStarted) {
            screen.runOnMain(new ControllerTask(screen, 16));
        }
    }

    /**
     * Picks the label in order: preparing text, then resume or watch for the current episode while
     * an episode list is loaded, loading or failed, otherwise a generic watch label. The button is
     * disabled and faded to 45% without an episode, and the bar shows only for a resumable one, as
     * in "Resume ep. 3 · 12:05".
     */
    public final void updatePlayButton() {
        if (playButton != null && playLabel != null && selectedItem != null) {
            ListItem episode = currentEpisode();
            float progress = -1.0F;
            String text;
            if (preparingEpisode && episode != null) {
                int number = episode.sortOrder;
                text = (TunnelHelper.useEnglish ? "Preparing episode " : "Pr\u00e9paration de l\u2019\u00e9pisode ")
                        + (number <= 0 ? selectedEpisodeIndex + 1 : number) + "\u2026";
            } else if (episode != null && (episodesLoading || episodesFailed || !episodes.isEmpty())) {
                int number = episode.sortOrder;
                if (number <= 0) {
                    number = selectedEpisodeIndex + 1;
                }
                PosterImage current = currentProgress();
                if (isResumable(current, episode)) {
                    text = (TunnelHelper.useEnglish ? "Resume ep. " : "Reprendre \u00e9p. ") + number
                            + " \u00b7 " + formatTime(current.positionMs);
                    progress = progressFraction(current);
                } else {
                    text = (TunnelHelper.useEnglish ? "Watch ep. " : "Regarder \u00e9p. ") + number;
                }
            } else if (TunnelHelper.useEnglish) {
                text = "Watch now";
            } else {
                text = "Regarder";
            }
            playLabel.setText(text);
            playButton.setContentDescription(text);
            playButton.setEnabled(episode != null);
            playButton.setAlpha(episode != null ? 1.0F : 0.45F);
            ProgressBarView progressBar = playProgress;
            if (progressBar != null) {
                progressBar.setVisibility(!(progress >= 0.0F) ? View.GONE : View.VISIBLE);
                playProgress.setProgress(Math.max(0.0F, progress));
            }
        }
    }

    /**
     * Finds the footer row by its stable id and passes its position to the adapter's change call;
     * without a footer row, nothing happens.
     */
    public final void refreshFooter() {
        if (gridView != null) {
            long footerId = idFor("footer");
            for (int i = 0; i < rows.size(); i++) {
                if (((ItemInfo) rows.get(i)).sizeBytes == footerId) {
                    adapter.a.c(i);
                    return;
                }
            }
        }
    }

    /** Fades the solid header background in while the hero scrolls away. */
    public final void updateHeaderScrim() {
        if (gridView != null && headerBackground != null) {
            // The offset is how far the first child has scrolled up while G0() returns 0;
            // otherwise it counts as unlimited, which gives full opacity.
            float offset = gridLayoutManager.G0() == 0 && gridView.getChildCount() > 0
                    ? -gridView.getChildAt(0).getTop() : Float.MAX_VALUE;
            // Full opacity is reached after heroHeight minus 120 dp of scroll, but at least 120
            // dp. With a 1296 px hero at density 3, the distance is 936 px, so 468 px of scroll
            // gives 0.5.
            float alpha = Math.max(0.0F, Math.min(1.0F, offset / Math.max(dp(120.0F), heroHeight() - dp(120.0F))));
            headerBackground.setAlpha(alpha);
            // The scrim fades out as the solid background fades in, so the two alphas always add
            // up to 1.
            headerScrim.setAlpha(1.0F - alpha);
        }
    }

    /**
     * Stops the hero, midnight and search refresh timers, hides the keyboard and sends task 2 to
     * the player. The paused flag also blocks play() and refreshIfStale until onResume.
     */
    public final void onPause() {
        if (!released) {
            paused = true;
            mainHandler.removeCallbacks(heroAdvance);
            mainHandler.removeCallbacks(midnightRefresh);
            CatalogView screen = search;
            if (screen != null) {
                mainHandler.removeCallbacks(screen.refreshTask);
            }
            hideKeyboard();
            PlayerController playerScreen = player;
            if (playerScreen != null) {
                playerScreen.runOnMain(new ControllerTask(playerScreen, 2));
            }
        }
    }

    /** Undoes onPause: the timers start again and a paused episode goes on. */
    public final void onResume() {
        if (!released && paused) {
            paused = false;
            scheduleHeroAdvance();
            scheduleMidnightRefresh();
            // Runs after the timers are rearmed; a reload reschedules the midnight timer again
            // through resetAndLoad.
            refreshIfStale();
            PlayerController playerScreen = player;
            if (playerScreen != null) {
                playerScreen.runOnMain(new ControllerTask(playerScreen, 3));
            }
        }
    }

    /** Undoes onStop: posters load again and a released player is rebuilt. */
    public final void onStart() {
        if (!released && stopped) {
            stopped = false;
            // Images resume only when no playback was started; otherwise the loader stays paused.
            imageLoader.setPaused(watchStarted);
            PlayerController playerScreen = player;
            if (playerScreen != null) {
                playerScreen.runOnMain(new ControllerTask(playerScreen, 9));
            }
        }
    }

    /**
     * Pauses image loading and sends task 0 to the player; onStart undoes both only when stopped
     * is set.
     */
    public final void onStop() {
        if (!released) {
            stopped = true;
            imageLoader.setPaused(true);
            PlayerController playerScreen = player;
            if (playerScreen != null) {
                playerScreen.runOnMain(new ControllerTask(playerScreen, 0));
            }
        }
    }

    /**
     * A positive widthOverride wins; otherwise the display width in pixels.
     */
    public final int screenWidth() {
        int width = widthOverride;
        if (width > 0) {
            return width;
        }
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Opens a title, or replaces the one already open. It cancels the old detail request and
     * similar rail, stores a copy of the title with its episodes, marks it most recent, resets
     * episode state, fills a missing source from progress, selects the resume episode, builds the
     * page and starts the detail, similar and prefetch work. Only a first open animates in; later
     * opens rebuild in place.
     */
    public final void openDetail(HighlightSpec item) {
        if (!released && item != null) {
            hideKeyboard();
            cancelRequest(detailRequest);
            detailRequest = null;
            PageState similar = similarRail;
            if (similar != null) {
                similar.reset();
            }
            boolean firstOpen = detailContainer == null;
            episodes = episodesOf(selectedItem = CatalogStore.copyOf(item));
            HighlightSpec selected = selectedItem;
            // Moves the title to the most recent end; the loop then evicts from the oldest end
            // until 12 entries remain.
            recentTitles.remove(keyOf(selected));
            recentTitles.put(keyOf(selected), selected);
            while (recentTitles.size() > 12) {
                recentTitles.remove(recentTitles.keySet().iterator().next());
            }
            episodesStale = false;
            descriptionExpanded = false;
            preparingEpisode = false;
            episodesLoading = true;
            episodesFailed = false;
            episodesErrorMessage = "";
            // Runs before buildDetail, so the play button's made-up episode can take the filled
            // source id and offset.
            applyProgressSource();
            selectEpisode(null);
            mainHandler.removeCallbacks(heroAdvance);
            buildDetail(false);
            if (firstOpen) {
                CatalogView screen = search;
                animateIn(detailContainer, screen != null ? screen.root : listContainer);
            }
            loadDetail();
            loadSimilar();
            prefetchEpisode();
        }
    }

    /**
     * Replaces any open search with a new CatalogView inserted just below the detail page when
     * there is one, so an open title stays on top. With a query, results load at once; with null,
     * the input gets focus and SearchActionTask 4 runs 120 ms later.
     */
    public final void openSearch(String searchQuery) {
        if (!released) {
            CatalogView previous = search;
            ViewGroup root = rootFrame;
            if (previous != null) {
                previous.cancelLoad();
                root.removeView(search.root);
            }
            CatalogView screen = search = new CatalogView(this, searchQuery);
            FrameLayout detail = detailContainer;
            // Inserting at the detail page's index places search beneath it; without a detail
            // page, search goes on top.
            int index = detail != null ? root.indexOfChild(detail) : root.getChildCount();
            root.addView(screen.root, index, new FrameLayout.LayoutParams(-1, -1));
            animateIn(search.root, listContainer);
            mainHandler.removeCallbacks(heroAdvance);
            if (searchQuery != null) {
                search.load(true);
                return;
            }
            CatalogView current = search;
            View input = current.searchField;
            if (input != null) {
                input.requestFocus();
                input.postDelayed(new SearchActionTask(current, 4), 120L);
            }
        }
    }

    /**
     * A small pill with medium 10 sp text kept to one ellipsized line on a rounded background.
     */
    public final TextView badge(String text, int color) {
        TextView view = label(text, 10.0F, -527105, true);
        view.setPadding(dp(8.0F), dp(4.0F), dp(8.0F), dp(4.0F));
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setBackground(roundedBackground(color, 6, 0));
        return view;
    }

    /**
     * Dubbed takes priority when both flags are set, and a title with neither gets no badge. The
     * left margin applies only when the row already has a child; compact badges get tighter
     * padding.
     */
    public final void addLanguageBadge(LinearLayout layout, HighlightSpec item, boolean compact) {
        TextView view;
        if (item.dubbed) {
            view = badge("VF", -7643914);
        } else if (item.subtitled) {
            view = badge("VOSTFR", -651418056);
        } else {
            view = null;
        }
        if (view == null) {
            return;
        }
        view.setContentDescription(item.dubbed ? TunnelHelper.useEnglish ? "Dubbed in French" : "Doubl\u00e9 en fran\u00e7ais"
                : TunnelHelper.useEnglish ? "French subtitles" : "Sous-titr\u00e9 en fran\u00e7ais");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        if (layout.getChildCount() > 0) {
            params.leftMargin = dp(6.0F);
        }
        if (compact) {
            view.setPadding(dp(6.0F), dp(3.0F), dp(6.0F), dp(3.0F));
        }
        layout.addView(view, params);
    }

    /** Episode to play: the selected one, or for titles without a list the one after the saved progress. */
    public final ListItem currentEpisode() {
        if (selectedItem != null) {
            if (!episodes.isEmpty()) {
                return (ListItem) episodes.get(Math.max(0, Math.min(selectedEpisodeIndex, episodes.size() - 1)));
            }
            if (UrlGuard.isAllowedSitePath(selectedItem.url)) {
                PosterImage progress = currentProgress();
                // Saved progress is used only when its episode URL matches the "<url>/folge-N"
                // form for this title.
                if (isValidProgress(progress)
                        && progress.episodePageUrl.equals(selectedItem.url + "/folge-" + progress.episodeNumber)) {
                    if (!isFinished(progress)) {
                        return makeEpisode(progress.episodeTitle, progress.episodeNumber);
                    }
                    // After a finished episode the next one is offered unless the larger known
                    // total shows it was the last. Finishing 3 of 12 gives 4, finishing 12 of 12
                    // falls through to episode 1, and an unknown total always gives the next.
                    int total = Math.max(selectedItem.episodeCount, progress.episodeCount);
                    if (total <= 0 || progress.episodeNumber < total) {
                        return makeEpisode("", progress.episodeNumber + 1);
                    }
                }
                return makeEpisode("", 1);
            }
        }
        return null;
    }

    /**
     * Adds the view at full width with the side padding as margins and dp top and bottom margins.
     */
    public final void addPadded(LinearLayout layout, View view, int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.leftMargin = params.rightMargin = horizontalPadding();
        params.topMargin = dp(top);
        params.bottomMargin = dp(bottom);
        layout.addView(view, params);
    }

    /**
     * Starts playback of currentEpisode. With no loaded list it builds one, numbered 1 to
     * episodeCount (capped at 2000) with the chosen episode in its slot. It fills a missing
     * category, creates the player and store on first use, pauses the hero and images, and sends
     * PlayerSetupTask. Returns true when playback starts or is deferred.
     */
    public final boolean play() {
        if (!released && !paused && selectedItem != null) {
            ListItem episode = currentEpisode();
            if (episode != null) {
                hideKeyboard();
                boolean empty = episodes.isEmpty();
                // Wait for the episode list when a later episode has no resolved source index yet.
                if (empty && episodesLoading && episode.selectedIndex < 0 && episode.sortOrder > 1) {
                    preparingEpisode = true;
                    updatePlayButton();
                    return true;
                }
                preparingEpisode = false;
                String category = "";
                ArrayList list;
                if (empty) {
                    list = new ArrayList<>();
                    // For example, episodeCount 40 with episode 7 gives 40 entries with the real
                    // episode at index 6; episode 50 of 40, or a count of 1, gives a list of one.
                    int limit = Math.min(selectedItem.episodeCount, 2000);
                    if (limit > 1 && episode.sortOrder <= limit) {
                        for (int number = 1; number <= limit; number++) {
                            list.add(number == episode.sortOrder ? episode : makeEpisode("", number));
                        }
                    } else {
                        list.add(episode);
                    }
                } else {
                    list = new ArrayList<>(episodes);
                }
                HighlightSpec title = selectedItem;
                // Category lookup order: category rails (kind 3) with a valid key, then a search
                // scoped to a series, then recently opened titles; the first URL match wins.
                if (!SearchUtils.isValidTag(title.category)) {
                    String url = title.url;
                    if (url != null) {
                        lookup:
                        {
                            for (int i = 0, size = rails.size(); i < size; i++) {
                                PageState rail = (PageState) rails.get(i);
                                String key = rail.key;
                                if (rail.kind == 3 && SearchUtils.isValidTag(key)) {
                                    ArrayList items = rail.items;
                                    for (int k = 0, count = items.size(); k < count; k++) {
                                        if (url.equals(((HighlightSpec) items.get(k)).url)) {
                                            category = key;
                                            break lookup;
                                        }
                                    }
                                }
                            }
                            CatalogView screen = search;
                            if (screen != null && SearchUtils.isValidTag(screen.seriesKey)) {
                                ArrayList results = search.items;
                                for (int k = 0, count = results.size(); k < count; k++) {
                                    if (url.equals(((HighlightSpec) results.get(k)).url)) {
                                        category = search.seriesKey;
                                        break lookup;
                                    }
                                }
                            }
                            for (Object o : recentTitles.values()) {
                                HighlightSpec recent = (HighlightSpec) o;
                                if (url.equals(recent.url) && SearchUtils.isValidTag(recent.category)) {
                                    category = recent.category;
                                    break lookup;
                                }
                            }
                        }
                    }
                }
                if (!category.isEmpty()) {
                    // The player receives a copy with the category set, while selectedItem stays
                    // unchanged.
                    title = CatalogStore.copyOf(title);
                    title.category = category;
                }
                // The title and list are kept only when the list was built here; otherwise both
                // are null.
                pendingPlayTitle = empty ? title : null;
                pendingPlayEpisodes = empty ? list : null;
                if (player == null) {
                    EntertainmentProgressStore progressStore = progressStore();
                    if (progressStore == null) {
                        // When the store has not finished loading, this waits on the main thread
                        // until it does; if waiting throws, a fresh store is created here and kept
                        // in store.
                        try {
                            progressStore = storeTask.get();
                        } catch (Exception e) {
                            progressStore = new EntertainmentProgressStore(activity);
                            store = progressStore;
                        }
                    }
                    PlayerController screen = new PlayerController(activity, progressStore, new ActionRunnable(this, 8));
                    player = screen;
                    screen.runOnMain(new BackgroundTask(screen, new app.compat.PositionListener(this), 2));
                }
                // Nothing shown clears watchStarted, so from here the hero timer stays off,
                // refreshIfStale never reloads, and onStart keeps images paused.
                watchStarted = true;
                mainHandler.removeCallbacks(heroAdvance);
                imageLoader.setPaused(true);
                player.runOnMain(new PlayerSetupTask(player, title, list, episode, 0));
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a rail row only when hasPending reports something to show; the key format matches the
     * id lookup in insertRailItems.
     */
    public final void addRailRow(PageState rail) {
        if (rail != null && rail.hasPending()) {
            rows.add(new ItemInfo(this, 3, rail, null, "rail:" + rail.kind + ":" + rail.key));
        }
    }

    /** Fills a missing source on the selected title from the saved watch progress. */
    public final void applyProgressSource() {
        PosterImage progress = currentProgress();
        HighlightSpec selected = selectedItem;
        if (selected != null && progress != null && !hasText(selected.sourceId) && hasText(progress.bookId)) {
            selected.sourceId = progress.bookId;
            // Offset and count are filled only when the title lacks them, meaning a negative
            // offset or a count of zero or less.
            if (selected.episodeOffset < 0) {
                selected.episodeOffset = progress.firstSerial;
            }
            if (selected.episodeCount <= 0) {
                selected.episodeCount = progress.episodeCount;
            }
        }
    }

    /**
     * Asks EpisodeSources to prefetch the current episode when the title has a source id and the
     * episode a remote index of zero or more; skipped once playback has started.
     */
    public final void prefetchEpisode() {
        if (!released && !watchStarted) {
            HighlightSpec selected = selectedItem;
            if (selected != null && hasText(selected.sourceId)) {
                ListItem episode = currentEpisode();
                if (episode != null) {
                    int remoteIndex = episode.selectedIndex;
                    if (remoteIndex >= 0) {
                        EpisodeSources.prefetch(remoteIndex, selectedItem.sourceId, episode.subtitle);
                    }
                }
            }
        }
    }

    /**
     * The batch goes through CatalogStore.filterTitles, with true for the French interface, then
     * through the dubbed filter, before being appended to gridItems.
     */
    public final void addFilteredTitles(List list) {
        ArrayList filtered = CatalogStore.filterTitles(list, !TunnelHelper.useEnglish);
        for (int i = 0, size = filtered.size(); i < size; i++) {
            HighlightSpec item = (HighlightSpec) filtered.get(i);
            if (dubbedOnly && !item.dubbed) {
                continue;
            }
            gridItems.add(item);
        }
    }

    /**
     * Builds the home list from scratch. Any old list is detached, a new grid gets its span
     * lookup, spacing, stable-id adapter and scroll listener, and it is wrapped in pull-to-refresh
     * under a header with a fading background. The list is placed at the bottom of rootFrame and
     * starts hidden when a title or search is open.
     */
    public final void buildLayout() {
        FrameLayout previous = listContainer;
        if (previous != null) {
            rootFrame.removeView(previous);
            RecyclerView previousGrid = gridView;
            if (previousGrid != null) {
                // Detaching the adapter unregisters the old grid's observer; otherwise the
                // stable-id check below would throw when the list is rebuilt.
                previousGrid.setAdapter(null);
            }
        }
        heroHolder = null;
        (listContainer = new FrameLayout(activity)).setBackgroundColor(-16053744);
        (gridView = new RecyclerView(activity, null)).setClipToPadding(false);
        gridView.setPadding(0, 0, 0, dp(28.0F));
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setOverScrollMode(1);
        gridView.setItemViewCacheSize(6);
        (gridLayoutManager = new GridLayoutManager(columnCount())).K = new GridSpanSizeLookup(0, this);
        gridView.setLayoutManager(gridLayoutManager);
        gridView.f(new GridSpacingDecoration(this, 1));
        if (gridView.getItemAnimator() instanceof d2.j) {
            ((d2.j) gridView.getItemAnimator()).g = false;
        }
        d2.j0_2 listAdapter = adapter;
        // Stable ids can only be switched on before any observer is registered.
        if (listAdapter.a.a()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        listAdapter.b = true;
        gridView.setAdapter(adapter);
        gridView.g(new d2.ScrollListener(1, this));
        (gridRefresher = wrapRefresh(gridView, dp(60.0F), new ActionRunnable(this, 10))).setRefreshing(homeRefreshing);
        listContainer.addView(gridRefresher, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout header = new FrameLayout(activity);
        (headerScrim = new View(activity))
                .setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{-871691760, 723472}));
        header.addView(headerScrim, new FrameLayout.LayoutParams(-1, -1));
        (headerBackground = new View(activity)).setBackgroundColor(-16053744);
        headerBackground.setAlpha(0.0F);
        header.addView(headerBackground, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout bar = horizontalLayout();
        bar.setGravity(16);
        bar.setPadding(dp(16.0F), 0, dp(6.0F), 0);
        headerTitle = label("", 21.0F, -527105, true);
        SpannableStringBuilder logo = new SpannableStringBuilder("Geny Play");
        // Colours characters 5 to 8, the second word of the logo text.
        logo.setSpan(new ForegroundColorSpan(-4160260), 5, 9, 33);
        headerTitle.setText(logo);
        headerTitle.setLetterSpacing(0.02F);
        headerTitle.setContentDescription("Geny Play");
        bar.addView(headerTitle, new LinearLayout.LayoutParams(0, -2, 1.0F));
        bar.addView(iconButton("search", TunnelHelper.useEnglish ? "Search" : "Rechercher", -527105,
                        new ActionRunnable(this, 16)),
                new LinearLayout.LayoutParams(dp(48.0F), dp(48.0F)));
        if (activity != null) {
            bar.addView(activity.createMenuButton(activity.menuAction),
                    new LinearLayout.LayoutParams(dp(48.0F), dp(48.0F)));
        }
        header.addView(bar, new FrameLayout.LayoutParams(-1, -1));
        listContainer.addView(header, new FrameLayout.LayoutParams(-1, dp(60.0F), 48));
        // Index 0 keeps the list below the search and detail layers.
        rootFrame.addView(listContainer, 0, new FrameLayout.LayoutParams(-1, -1));
        // A rebuild while a title or search is open must not uncover the list.
        if (selectedItem != null || search != null) {
            listContainer.setVisibility(View.GONE);
        }
        refreshRows();
    }

    /**
     * Primary buttons use the gradient ripple, others a translucent one. Every button gets a
     * minimum height of 48 dp, its text as content description and the press animation; clicks go
     * through GuardedClickListener only when an action is given.
     */
    public final LinearLayout actionButton(String text, String icon, boolean primary, Runnable action) {
        LinearLayout layout = horizontalLayout();
        layout.setGravity(17);
        layout.setPadding(dp(14.0F), dp(8.0F), dp(14.0F), dp(8.0F));
        layout.setMinimumHeight(dp(48.0F));
        layout.setBackground(primary ? gradientRipple(12) : rippleBackground(872415231, 12));
        layout.addView(new IconView2(activity, icon, -527105), new LinearLayout.LayoutParams(dp(18.0F), dp(18.0F)));
        TextView view = label(text, 14.0F, -527105, true);
        view.setGravity(17);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(dp(8.0F), 0, 0, 0);
        layout.addView(view, new LinearLayout.LayoutParams(-2, -2));
        layout.setFocusable(true);
        layout.setContentDescription(text);
        layout.setImportantForAccessibility(1);
        if (action != null) {
            layout.setOnClickListener(new GuardedClickListener(this, action, 2));
        }
        applyPressAnimation(layout);
        return layout;
    }

    /**
     * Makes an episode at "<url>/folge-N", with a default title when none is given. With a source
     * id and an offset of zero or more, its remote index is offset + N - 1 (offset 100 and N 3
     * give 102), and N below 1 gives -1. Needs selectedItem to be set.
     */
    public final ListItem makeEpisode(String title, int number) {
        ListItem episode = new ListItem();
        episode.sortOrder = number;
        episode.subtitle = selectedItem.url + "/folge-" + number;
        episode.title = !hasText(title) ? (TunnelHelper.useEnglish ? "Episode " : "\u00c9pisode ") + number : title;
        if (hasText(selectedItem.sourceId)) {
            int offset = selectedItem.episodeOffset;
            if (offset >= 0) {
                episode.selectedIndex = number < 1 ? -1 : offset + number - 1;
            }
        }
        return episode;
    }

    /**
     * Every condition must hold: alive, visible, no playback, no search or detail page, more than
     * one hero title, and the view at heroHolder.a attached to a window.
     */
    public final boolean canAdvanceHero() {
        return !released && !paused && !stopped && !watchStarted && search == null && selectedItem == null
                && heroHolder != null && heroItems.size() > 1 && heroHolder.a.isAttachedToWindow();
    }

    /**
     * Puts view inside a new refresh container with the app's colours. The values offset minus 24
     * dp and offset plus 40 dp go into its w and x fields, and refreshes call onRefresh through
     * DispatchingCallback.
     */
    public final f2.l_2 wrapRefresh(View view, int offset, Runnable onRefresh) {
        f2.l_2 refresher = new f2.l_2(activity);
        refresher.setColorSchemeColors(-4160260, -7643914);
        refresher.setProgressBackgroundColorSchemeColor(-14804439);
        int start = offset - dp(24.0F);
        int end = dp(40.0F) + offset;
        refresher.w = start;
        refresher.x = end;
        refresher.G = true;
        refresher.g();
        refresher.c = false;
        refresher.setOnRefreshListener(new DispatchingCallback(this, onRefresh, 8));
        refresher.addView(view, new ViewGroup.LayoutParams(-1, -1));
        return refresher;
    }

    /**
     * About 3.4 cards across the width minus one side padding, kept between 104 and 150 dp. For
     * 1080 px at density 3, (1080 - 48) / 3.4 = 304 px, which is raised to the 312 px floor.
     */
    public final int railCardWidth() {
        return Math.max(dp(104.0F), Math.min(dp(150.0F), Math.round((screenWidth() - horizontalPadding()) / 3.4F)));
    }

    /**
     * A one-line, focusable chip whose clicks go through GuardedClickListener and whose look comes
     * from styleChip.
     */
    public final TextView createFilterChip(String text, boolean selected, Runnable action) {
        TextView view = label(text, 13.0F, -5660232, true);
        view.setGravity(17);
        view.setPadding(dp(16.0F), 0, dp(16.0F), 0);
        view.setMaxLines(1);
        view.setFocusable(true);
        view.setOnClickListener(new GuardedClickListener(this, action, 0));
        styleChip(view, selected);
        return view;
    }

    /**
     * A horizontal list sharing recycledViews with the other rails. The right padding is 10 dp
     * less than the left, offsetting the spacing after the last card.
     */
    public final RecyclerView createRailView() {
        RecyclerView view = new RecyclerView(activity, null);
        LinearLayoutManager manager = new LinearLayoutManager(0);
        manager.C = 4;
        view.setLayoutManager(manager);
        view.setRecycledViewPool(recycledViews);
        view.setClipToPadding(false);
        // Left padding matches the screen margin, and clipToPadding is off so cards scroll into
        // the padding.
        view.setPadding(horizontalPadding(), 0, horizontalPadding() - dp(10.0F), 0);
        view.setHorizontalScrollBarEnabled(false);
        view.setOverScrollMode(2);
        view.setHasFixedSize(true);
        view.f(new GridSpacingDecoration(this, 0));
        if (view.getItemAnimator() instanceof d2.j) {
            ((d2.j) view.getItemAnimator()).g = false;
        }
        return view;
    }

    /** Takes up to five titles with a poster for the hero carousel, featured titles first. */
    public final void rebuildHero() {
        ArrayList list = new ArrayList<>();
        HashSet keys = new HashSet<>();
        ArrayList featured = CatalogStore.filterTitles(featuredItems, !TunnelHelper.useEnglish);
        for (int i = 0, size = featured.size(); i < size; i++) {
            HighlightSpec item = (HighlightSpec) featured.get(i);
            if (hasText(item.posterUrl) && keys.add(keyOf(item))) {
                list.add(item);
            }
        }
        // Fallback titles come from the first recommendation batch and the dubbed rail, filtered
        // the same way as the featured ones.
        ArrayList fallback = new ArrayList<>(recommendationBatches.isEmpty()
                ? Collections.EMPTY_LIST : (Collection) recommendationBatches.get(0));
        PageState dubbed = dubbedRail;
        if (dubbed != null) {
            fallback.addAll(dubbed.items);
        }
        ArrayList filtered = CatalogStore.filterTitles(fallback, !TunnelHelper.useEnglish);
        for (int i = 0, size = filtered.size(); i < size; i++) {
            HighlightSpec item = (HighlightSpec) filtered.get(i);
            if (hasText(item.posterUrl) && keys.add(keyOf(item))) {
                list.add(item);
            }
        }
        // With no candidate at all, the current hero and featured rail are left as they are.
        if (list.isEmpty()) {
            return;
        }
        heroItems.clear();
        // Featured titles with posters come first, so fallbacks fill the five slots only when
        // fewer featured titles qualify.
        heroItems.addAll(list.subList(0, Math.min(5, list.size())));
        heroVersion++;
        refreshFeaturedRail();
    }

    /**
     * Rebuilds the continue rail and redraws all rows only when the rail switched between shown
     * and hidden; otherwise it just calls cancelLoad on the rail.
     */
    public final void refreshContinueRail() {
        PageState rail = continueRail;
        boolean wasShown = rail != null && rail.hasPending();
        rebuildContinueRail();
        PageState updated = continueRail;
        if (wasShown != (updated != null && updated.hasPending())) {
            refreshRows();
            return;
        }
        if (updated != null) {
            updated.cancelLoad();
        }
    }

    /**
     * Closes the search layer: cancels its load, hides the keyboard, shows the home list again and
     * animates the search layer out.
     */
    public final void closeSearch() {
        CatalogView screen = search;
        if (screen == null) {
            return;
        }
        // search is cleared before the exit animation, because refreshIfStale and
        // scheduleHeroAdvance below act only when it is null.
        search = null;
        screen.cancelLoad();
        hideKeyboard();
        View list = listContainer;
        if (list != null) {
            list.setVisibility(View.VISIBLE);
        }
        animateOut(screen.root);
        refreshIfStale();
        scheduleHeroAdvance();
    }

    /**
     * Rebuilds rows from scratch and tells the adapter everything changed. No feed titles and no
     * load gives the continue rail plus a state row. Loading with no titles gives the hero or its
     * skeleton plus two rail skeletons. Otherwise it is the hero, the rails with chips after
     * popular, the grid header, an empty-grid state if needed, one card per grid title, and a
     * footer.
     */
    public final void refreshRows() {
        if (!released && gridView != null) {
            ArrayList list = rows;
            list.clear();
            boolean empty = loadedTitles.isEmpty();
            if (empty && !loading) {
                addRailRow(continueRail);
                list.add(new ItemInfo(this, 8, null, null, "state"));
            } else {
                if (!heroItems.isEmpty()) {
                    list.add(new ItemInfo(this, 1, null, null, "hero"));
                } else {
                    list.add(new ItemInfo(this, 2, null, null, "hero-skeleton"));
                }
                if (empty) {
                    list.add(new ItemInfo(this, 9, null, null, "skeleton-1"));
                    list.add(new ItemInfo(this, 9, null, null, "skeleton-2"));
                } else {
                    for (int i = 0, size = rails.size(); i < size; i++) {
                        // Since indexOf compares positions, the chips go before whichever kind 3
                        // rail directly follows popular; per buildRails that is the first category
                        // rail.
                        PageState rail = (PageState) rails.get(i);
                        // The category chips sit right after the popular rail.
                        if (rail.kind == 3 && rails.indexOf(rail) == rails.indexOf(popularRail) + 1) {
                            list.add(new ItemInfo(this, 4, null, null, "chips"));
                        }
                        addRailRow(rail);
                    }
                    list.add(new ItemInfo(this, 5, null, null, "grid"));
                    if (gridItems.isEmpty()) {
                        list.add(new ItemInfo(this, 8, null, null, "grid-state"));
                    }
                    for (int i = 0, size = gridItems.size(); i < size; i++) {
                        HighlightSpec item = (HighlightSpec) gridItems.get(i);
                        list.add(new ItemInfo(this, 6, null, item, "card:" + keyOf(item)));
                    }
                    list.add(new ItemInfo(this, 7, null, null, "footer"));
                }
            }
            adapter.a.b();
            gridView.post(new ActionRunnable(this, 0));
        }
    }

    public final LinearLayout verticalLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(1);
        return layout;
    }

    /** Reloads the home screen after 30 minutes or when the day changed since the last load. */
    public final void refreshIfStale() {
        // Does nothing while paused, while a title, search or playback is active, or before the
        // first load.
        if (!released && !paused && !watchStarted && selectedItem == null && search == null && lastLoadElapsed != 0L) {
            // Within 30 minutes it still reloads when the calendar day has changed, such as a load
            // at 23:50 checked at 00:05.
            if (SystemClock.elapsedRealtime() - lastLoadElapsed < 1800000L) {
                Calendar calendar = Calendar.getInstance();
                if (calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR) == lastLoadDay) {
                    return;
                }
            }
            reloadAll();
        }
    }

    /**
     * Columns of 112 dp with 10 dp gaps, between 3 and 8; adding one gap to the width covers there
     * being one gap fewer than columns. For 2560 px at density 2, the padding is 64 px, available
     * width 2432, and (20 + 2432) / 244 = 10, capped at 8.
     */
    public final int columnCount() {
        int available = screenWidth() - horizontalPadding() * 2;
        return Math.max(3, Math.min(8, (dp(10.0F) + available) / (dp(10.0F) + dp(112.0F))));
    }

    /**
     * Full reload: clears the repository cache under its lock, forgets the hero and featured
     * picks, rebuilds the rails, calls recycledViews.a(), rebuilds the layout and restarts every
     * load. heroVersion is bumped because heroItems was emptied.
     */
    public final void reloadAll() {
        CatalogStore store = repository;
        synchronized (store.lock) {
            store.cache.clear();
        }
        heroLocked = false;
        heroItems.clear();
        featuredItems.clear();
        heroVersion++;
        buildRails();
        recycledViews.a();
        buildLayout();
        resetAndLoad();
        RecyclerView grid = gridView;
        if (grid != null) {
            grid.c0();
        }
    }

    /**
     * Resets each old rail before dropping it, then creates the rails in display order with fresh
     * PageState objects and clears prependedKeys, whose keys belonged to the old dubbed rail.
     */
    public final void buildRails() {
        for (int i = 0, size = rails.size(); i < size; i++) {
            ((PageState) rails.get(i)).reset();
        }
        rails.clear();
        rails.add(continueRail = new PageState(this, 0, ""));
        rails.add(featuredRail = new PageState(this, 5, "featured"));
        dubbedRail = null;
        prependedKeys.clear();
        // The dubbed rail exists only in the French interface, which leaves dubbedRail null in
        // English.
        if (!TunnelHelper.useEnglish) {
            rails.add(dubbedRail = new PageState(this, 1, ""));
        }
        rails.add(newlyAddedRail = new PageState(this, 3, "newly-added"));
        rails.add(popularRail = new PageState(this, 2, "populer"));
        for (Category category : (List<Category>) CatalogStore.CATEGORIES) {
            // Popular and newly added already have their own rails, so the category loop skips
            // them.
            if (!category.key.equals("populer") && !category.key.equals("newly-added")) {
                rails.add(new PageState(this, 3, category.key));
            }
        }
        // The new continue rail is filled from saved progress at once, without a network request.
        rebuildContinueRail();
    }

    /**
     * Builds or rebuilds the detail page for selectedItem. It has a blurred hero with poster,
     * badges, title and meta line; play and share buttons; a synopsis; the episode section; a
     * tagged similar section; pull-to-refresh; and a top bar that fades in on scroll. With
     * keepScroll the old scroll offset is reapplied.
     */
    public final void buildDetail(boolean keepScroll) {
        if (!released && selectedItem != null) {
            ScrollView previousScroll;
            int scrollY;
            // Without keepScroll, or on a first build, the page opens at the top.
            if (keepScroll && (previousScroll = detailScroll) != null) {
                scrollY = previousScroll.getScrollY();
            } else {
                scrollY = 0;
            }
            FrameLayout container = detailContainer;
            if (container == null) {
                container = new FrameLayout(activity);
                container.setBackgroundColor(-16053744);
                container.setClickable(true);
                rootFrame.addView(container, new FrameLayout.LayoutParams(-1, -1));
                detailContainer = container;
            } else {
                container.removeAllViews();
            }
            episodeCells.clear();
            HighlightSpec selected = selectedItem;
            int width = screenWidth();
            int padding = horizontalPadding();
            (detailScroll = new ScrollView(activity)).setFillViewport(true);
            detailScroll.setVerticalScrollBarEnabled(false);
            detailScroll.setOverScrollMode(1);
            LinearLayout content = verticalLayout();
            content.setPadding(0, 0, 0, dp(32.0F));
            float widthF = width;
            // The hero is 92% of the width, kept between 330 and 440 dp: 1080 px at density 3
            // gives 994 px, within 990 to 1320.
            int heroHeight = Math.min(dp(440.0F), Math.max(dp(330.0F), Math.round(0.92F * widthF)));
            FrameLayout hero = new FrameLayout(activity);
            ImageView backdrop = new ImageView(activity);
            ImageView.ScaleType cropType = ImageView.ScaleType.CENTER_CROP;
            backdrop.setScaleType(cropType);
            backdrop.setImportantForAccessibility(2);
            int sdk = Build.VERSION.SDK_INT;
            // The RenderEffect blur needs API 31; older devices get an unblurred backdrop with a
            // different dim colour.
            if (sdk >= 31) {
                float blurX = dp(22.0F);
                float blurY = dp(22.0F);
                backdrop.setRenderEffect(PlatformApiHelpers.createBlur(blurX, blurY));
            }
            hero.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
            if (hasText(selected.posterUrl)) {
                // The backdrop is requested at a third of the width, at least 160 dp, while the
                // poster below uses its own width.
                imageLoader.load(backdrop, selected.posterUrl, Math.max(dp(160.0F), width / 3));
            }
            View dim = new View(activity);
            dim.setBackgroundColor(sdk >= 31 ? -2146760176 : -1291122160);
            hero.addView(dim, new FrameLayout.LayoutParams(-1, -1));
            View fade = new View(activity);
            fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{723472, 1711999504, -16053744}));
            hero.addView(fade, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout heroRow = horizontalLayout();
            heroRow.setGravity(80);
            heroRow.setPadding(padding, dp(72.0F), padding, dp(6.0F));
            int posterWidth = Math.min(dp(132.0F), Math.round(widthF * 0.32F));
            CardFrameLayout posterFrame = new CardFrameLayout(activity);
            posterFrame.setBackground(roundedBackground(-14804439, 10, 0));
            posterFrame.setClipToOutline(true);
            posterFrame.setElevation(dp(8.0F));
            posterFrame.addView(new BackdropView(activity), new FrameLayout.LayoutParams(-1, -1));
            ImageView poster = new ImageView(activity);
            poster.setScaleType(cropType);
            poster.setImportantForAccessibility(2);
            posterFrame.addView(poster, new FrameLayout.LayoutParams(-1, -1));
            if (hasText(selected.posterUrl)) {
                imageLoader.load(poster, selected.posterUrl, posterWidth);
            }
            heroRow.addView(posterFrame, new LinearLayout.LayoutParams(posterWidth, -2));
            LinearLayout info = verticalLayout();
            info.setPadding(dp(14.0F), 0, 0, dp(2.0F));
            LinearLayout badges = horizontalLayout();
            addLanguageBadge(badges, selected, true);
            if (badges.getChildCount() > 0) {
                info.addView(badges, new LinearLayout.LayoutParams(-2, -2));
            }
            TextView titleView = label(displayTitle(selected), 24.0F, -527105, true);
            titleView.setMaxLines(4);
            TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
            titleView.setEllipsize(end);
            titleView.setLineSpacing(dp(2.0F), 1.0F);
            titleView.setPadding(0, dp(8.0F), 0, dp(8.0F));
            info.addView(titleView);
            SpannableStringBuilder meta = buildMetaLine(selected, true);
            TextView metaView = label("", 13.0F, -2501914, false);
            metaView.setText(meta);
            metaView.setLineSpacing(dp(3.0F), 1.0F);
            metaView.setVisibility(meta.length() > 0 ? View.VISIBLE : View.GONE);
            info.addView(metaView);
            detailMeta = metaView;
            ViewCounter.recordView(activity, lastPathSegment(selected));
            heroRow.addView(info, new LinearLayout.LayoutParams(0, -2, 1.0F));
            hero.addView(heroRow, new FrameLayout.LayoutParams(-1, -2, 80));
            content.addView(hero, new LinearLayout.LayoutParams(-1, heroHeight));
            (playButton = verticalLayout()).setGravity(17);
            playButton.setMinimumHeight(dp(54.0F));
            playButton.setPadding(dp(16.0F), dp(10.0F), dp(16.0F), dp(10.0F));
            playButton.setBackground(gradientRipple(14));
            applyPressAnimation(playButton);
            LinearLayout playRow = horizontalLayout();
            playRow.setGravity(17);
            playRow.addView(new IconView2(activity, "play", -527105), new LinearLayout.LayoutParams(dp(20.0F), dp(20.0F)));
            (playLabel = label("", 15.0F, -527105, true)).setPadding(dp(10.0F), 0, 0, 0);
            playLabel.setMaxLines(1);
            playLabel.setEllipsize(end);
            playRow.addView(playLabel);
            playButton.addView(playRow, new LinearLayout.LayoutParams(-2, -2));
            playProgress = new ProgressBarView(activity, 1090519039, -527105);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(150.0F), dp(3.0F));
            progressParams.topMargin = dp(8.0F);
            playButton.addView(playProgress, progressParams);
            playButton.setFocusable(true);
            playButton.setImportantForAccessibility(1);
            playButton.setOnClickListener(new ActionClickListener5(this, 1));
            LinearLayout actions = horizontalLayout();
            actions.addView(playButton, new LinearLayout.LayoutParams(0, -1, 1.0F));
            // The share button appears only when DramaUrls yields a canonical URL for the title.
            if (!DramaUrls.toCanonicalUrl(selected.url).isEmpty()) {
                LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(-2, -1);
                shareParams.leftMargin = dp(10.0F);
                LinearLayout share = verticalLayout();
                share.setGravity(17);
                share.setMinimumWidth(dp(76.0F));
                share.setMinimumHeight(dp(54.0F));
                share.setPadding(dp(12.0F), dp(6.0F), dp(12.0F), dp(6.0F));
                share.setBackground(new RippleDrawable(ColorStateList.valueOf(872415231),
                        roundedBackground(-15396067, 14, -13883848), null));
                applyPressAnimation(share);
                share.addView(new IconView2(activity, "share", -527105), new LinearLayout.LayoutParams(dp(20.0F), dp(20.0F)));
                TextView shareLabel = label(TunnelHelper.useEnglish ? "Share" : "Partager", 12.0F, -527105, true);
                shareLabel.setPadding(0, dp(4.0F), 0, 0);
                shareLabel.setMaxLines(1);
                share.addView(shareLabel);
                share.setFocusable(true);
                share.setContentDescription(TunnelHelper.useEnglish ? "Share the series" : "Partager la s\u00e9rie");
                share.setOnClickListener(new ActionClickListener5(this, 0));
                actions.addView(share, shareParams);
            }
            addPadded(content, actions, 14, 18);
            // Called only now, because updatePlayButton returns early until playButton and
            // playLabel exist.
            updatePlayButton();
            String synopsis = cleanText(selected.synopsis);
            if (synopsis.isEmpty()) {
                if (TunnelHelper.useEnglish) {
                    synopsis = "A synopsis for this title is not available yet.";
                } else {
                    synopsis = "Le r\u00e9sum\u00e9 de ce titre n\u2019est pas encore disponible.";
                }
            }
            TextView synopsisView = label(synopsis, 14.0F, -5660232, false);
            synopsisView.setLineSpacing(dp(4.0F), 1.0F);
            addPadded(content, synopsisView, 0, 0);
            // Synopses over 160 characters get a More/Less toggle; shorter ones still follow
            // descriptionExpanded, which limits them to three lines when collapsed.
            if (synopsis.length() > 160) {
                TextView toggle = label("", 13.0F, -4160260, true);
                toggle.setGravity(16);
                toggle.setMinHeight(dp(44.0F));
                toggle.setFocusable(true);
                toggle.setOnClickListener(new ActionClickListener(this, synopsisView, toggle, 0));
                applyDescriptionState(synopsisView, toggle);
                addPadded(content, toggle, 0, 0);
            } else {
                applyDescriptionState(synopsisView, null);
            }
            content.addView(episodesContainer = verticalLayout(), new LinearLayout.LayoutParams(-1, -2));
            buildEpisodes();
            LinearLayout similarSection = verticalLayout();
            similarSection.setTag("similar");
            content.addView(similarSection, new LinearLayout.LayoutParams(-1, -2));
            // buildSimilar runs after the content is inside detailScroll, because it finds the
            // section by tag through the scroll view.
            detailScroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
            (detailRefresher = wrapRefresh(detailScroll, dp(56.0F), new ActionRunnable(this, 17))).setRefreshing(detailRefreshing);
            container.addView(detailRefresher, new FrameLayout.LayoutParams(-1, -1));
            buildSimilar();
            FrameLayout topBar = new FrameLayout(activity);
            (detailBarBackground = new View(activity)).setBackgroundColor(-16053744);
            detailBarBackground.setAlpha(0.0F);
            topBar.addView(detailBarBackground, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout barRow = horizontalLayout();
            barRow.setGravity(16);
            barRow.setPadding(dp(4.0F), 0, dp(16.0F), 0);
            View back = iconButton("back", TunnelHelper.useEnglish ? "Back" : "Retour", -527105, new ActionRunnable(this, 18));
            back.setBackground(new InsetDrawable(rippleBackground(1711999504, 24), dp(4.0F)));
            barRow.addView(back, new LinearLayout.LayoutParams(dp(48.0F), dp(48.0F)));
            (detailTitleBar = label(displayTitle(selected), 16.0F, -527105, true)).setMaxLines(1);
            detailTitleBar.setEllipsize(end);
            detailTitleBar.setPadding(dp(8.0F), 0, 0, 0);
            detailTitleBar.setAlpha(0.0F);
            barRow.addView(detailTitleBar, new LinearLayout.LayoutParams(0, -2, 1.0F));
            topBar.addView(barRow, new FrameLayout.LayoutParams(-1, -1));
            container.addView(topBar, new FrameLayout.LayoutParams(-1, dp(56.0F), 48));
            // The top bar fades in over heroHeight minus 120 dp of scroll, but at least 80 dp.
            int fadeDistance = Math.max(dp(80.0F), heroHeight - dp(120.0F));
            detailScroll.setOnScrollChangeListener(new ScrollAlphaListener(this, fadeDistance));
            ScrollView scroll = detailScroll;
            // The saved offset is applied from a task posted to the new scroll view, not directly.
            scroll.post(new ViewTask(this, scroll, scrollY, 1));
        }
    }

    /**
     * Rounds dp times density to whole pixels; 16 dp at density 2.75 gives 44.
     */
    public final int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Rebuilds the episode section in one of four forms: shimmer cells while loading with no list,
     * a retry card after a failure with no list, page chips and episode rows when there are
     * episodes, or a notice when there are none. It clears the old cell and chip references first.
     */
    public final void buildEpisodes() {
        if (!released) {
            LinearLayout container = episodesContainer;
            if (container != null && selectedItem != null) {
                container.removeAllViews();
                episodeCells.clear();
                episodeRowsContainer = null;
                pageChipRow = null;
                pageChipScroll = null;
                LinearLayout header = horizontalLayout();
                header.setGravity(16);
                header.addView(label(TunnelHelper.useEnglish ? "Episodes" : "\u00c9pisodes", 18.0F, -527105, true),
                        new LinearLayout.LayoutParams(0, -2, 1.0F));
                if (!episodes.isEmpty()) {
                    header.addView(label(episodes.size() + " " + (TunnelHelper.useEnglish ? "episodes" : "\u00e9pisodes"),
                            13.0F, -5660232, false));
                }
                addPadded(episodesContainer, header, 26, 12);
                if (episodesLoading && episodes.isEmpty()) {
                    LinearLayout skeleton = verticalLayout();
                    int available = Math.max(dp(180.0F), screenWidth() - horizontalPadding() * 2);
                    // Cells of about 62 dp with 8 dp gaps, between 5 and 10 per row; for 984 px at
                    // density 3, (24 + 984) / 186 = 5.
                    int perRow = Math.max(5, Math.min(10, (dp(8.0F) + available) / dp(62.0F)));
                    for (int row = 0; row < 2; row++) {
                        LinearLayout rowLayout = horizontalLayout();
                        for (int column = 0; column < perRow; column++) {
                            ShimmerView shimmer = new ShimmerView(this, activity, 10);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52.0F), 1.0F);
                            if (column > 0) {
                                params.leftMargin = dp(8.0F);
                            }
                            rowLayout.addView(shimmer, params);
                        }
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                        params.bottomMargin = dp(8.0F);
                        skeleton.addView(rowLayout, params);
                    }
                    skeleton.setContentDescription(TunnelHelper.useEnglish ? "Loading the episodes" : "Chargement des \u00e9pisodes");
                    addPadded(episodesContainer, skeleton, 0, 0);
                    return;
                }
                if (episodesFailed && episodes.isEmpty()) {
                    addPadded(episodesContainer,
                            stateCard("retry", TunnelHelper.useEnglish ? "Episodes unavailable" : "\u00c9pisodes indisponibles",
                                    cleanOr(episodesErrorMessage,
                                            TunnelHelper.useEnglish ? "We couldn\u2019t load the episode list. Try again shortly."
                                                    : "Nous n\u2019avons pas pu charger la liste des \u00e9pisodes. R\u00e9essayez dans un instant."),
                                    TunnelHelper.useEnglish ? "Try again" : "R\u00e9essayer", new ActionRunnable(this, 7)), 0, 0);
                    return;
                }
                if (!episodes.isEmpty()) {
                    // Pages of 30, rounded up: 61 episodes make 3 pages, the last labelled
                    // "61–61".
                    int pageCount = Math.max(1, (episodes.size() + 29) / 30);
                    selectedEpisodePage = Math.max(0, Math.min(selectedEpisodePage, pageCount - 1));
                    // A single page needs no chips, so pageChipRow and pageChipScroll stay null,
                    // and updatePageChips then does nothing.
                    if (pageCount > 1) {
                        (pageChipScroll = new HorizontalScrollView(activity)).setHorizontalScrollBarEnabled(false);
                        pageChipScroll.setClipToPadding(false);
                        pageChipScroll.setPadding(horizontalPadding(), 0, horizontalPadding(), 0);
                        pageChipRow = horizontalLayout();
                        for (int page = 0; page < pageCount; page++) {
                            int next = page + 1;
                            String range = page * 30 + 1 + "\u2013" + Math.min(next * 30, episodes.size());
                            View chip = createFilterChip(range, false, new DeferredTask(page, 1, this));
                            chip.setContentDescription((TunnelHelper.useEnglish ? "Episodes " : "\u00c9pisodes ") + range);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(48.0F));
                            if (page > 0) {
                                params.leftMargin = dp(8.0F);
                            }
                            pageChipRow.addView(chip, params);
                        }
                        pageChipScroll.addView(pageChipRow, new FrameLayout.LayoutParams(-2, -2));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                        params.bottomMargin = dp(8.0F);
                        episodesContainer.addView(pageChipScroll, params);
                        updatePageChips();
                    }
                    LinearLayout rowsLayout = episodeRowsContainer = verticalLayout();
                    addPadded(episodesContainer, rowsLayout, 0, 0);
                    buildEpisodeRows();
                    return;
                }
                LinearLayout notice = verticalLayout();
                notice.setPadding(dp(18.0F), dp(16.0F), dp(18.0F), dp(16.0F));
                notice.setBackground(roundedBackground(-15396067, 14, -13883848));
                notice.addView(label(TunnelHelper.useEnglish ? "Title playback" : "Lecture du titre", 14.0F, -527105, true));
                // The notice wording depends on whether the title has a URL at all.
                TextView message = label(hasText(selectedItem.url)
                        ? TunnelHelper.useEnglish ? "No separate episodes are listed for this title."
                        : "Aucun \u00e9pisode s\u00e9par\u00e9 n\u2019est propos\u00e9 pour ce titre."
                        : TunnelHelper.useEnglish ? "Playback is currently unavailable."
                        : "Aucune lecture n\u2019est disponible pour le moment.", 13.0F, -5660232, false);
                message.setPadding(0, dp(7.0F), 0, 0);
                message.setLineSpacing(dp(3.0F), 1.0F);
                notice.addView(message);
                addPadded(episodesContainer, notice, 0, 0);
            }
        }
    }

    /**
     * Fades the layer in while sliding it from 8% of the width over 220 ms; at the end a
     * TaskRunnable runs with the covered layer and this one.
     */
    public final void animateIn(FrameLayout layout, FrameLayout covered) {
        layout.setAlpha(0.0F);
        layout.setTranslationX(screenWidth() * 0.08F);
        layout.animate().alpha(1.0F).translationX(0.0F).setDuration(220L).setInterpolator(new DecelerateInterpolator())
                .withEndAction(new TaskRunnable(this, covered, layout, 3)).start();
    }

    /**
     * Refills the tagged similar section with a heading and a list bound to the rail's adapter,
     * unless the rail is in state 3 or finished in state 2 with no items.
     */
    public final void buildSimilar() {
        if (!released) {
            ScrollView scroll = detailScroll;
            if (scroll != null && similarRail != null) {
                View view = scroll.findViewWithTag("similar");
                if (view instanceof LinearLayout) {
                    LinearLayout section = (LinearLayout) view;
                    section.removeAllViews();
                    PageState similar = similarRail;
                    // State 3 is what loadRail and retryFailed treat as failed; state 2 with no
                    // items means there is nothing to show.
                    if ((similar.state != 2 || !similar.items.isEmpty()) && similar.state != 3) {
                        TextView title = label(railTitle(similar), 18.0F, -527105, true);
                        title.setPadding(horizontalPadding(), dp(26.0F), horizontalPadding(), dp(12.0F));
                        section.addView(title);
                        RecyclerView railView = createRailView();
                        railView.setAdapter(similar.adapter);
                        section.addView(railView, new LinearLayout.LayoutParams(-1, -2));
                    }
                }
            }
        }
    }

    /**
     * Lays out the current page, indices page * 30 up to 30 later, in rows of perRow cells, then
     * styles them. For example, 30 episodes at 7 per row make 5 rows, the last with 2 cells and 5
     * fillers.
     */
    public final void buildEpisodeRows() {
        LinearLayout rowsLayout = episodeRowsContainer;
        if (rowsLayout == null) {
            return;
        }
        rowsLayout.removeAllViews();
        ArrayList cells = episodeCells;
        cells.clear();
        int available = Math.max(dp(180.0F), screenWidth() - horizontalPadding() * 2);
        int perRow = Math.max(5, Math.min(10, (dp(8.0F) + available) / dp(62.0F)));
        int start = selectedEpisodePage * 30;
        int end = Math.min(start + 30, episodes.size());
        LinearLayout row = null;
        for (int index = start; index < end; index++) {
            // Column is counted from the page start, so every page begins a fresh row.
            int column = (index - start) % perRow;
            if (column == 0) {
                row = horizontalLayout();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.bottomMargin = dp(8.0F);
                rowsLayout.addView(row, params);
            }
            EpisodeItemView cell = new EpisodeItemView(this, index);
            cells.add(cell);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52.0F), 1.0F);
            if (column > 0) {
                params.leftMargin = dp(8.0F);
            }
            row.addView(cell.container, params);
        }
        if (row != null) {
            // Empty fillers keep the cells of a short last row as wide as the others.
            for (int count = row.getChildCount(); count < perRow; count++) {
                View filler = new View(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52.0F), 1.0F);
                params.leftMargin = dp(8.0F);
                row.addView(filler, params);
            }
        }
        updateEpisodeCells();
    }

    /**
     * Cancels any running animation on the layer first, so an unfinished slide-in cannot fight
     * this one, then fades and slides out over 180 ms; PlayerEventTask runs at the end with the
     * layout.
     */
    public final void animateOut(FrameLayout layout) {
        layout.animate().cancel();
        layout.animate().alpha(0.0F).translationX(screenWidth() * 0.08F).setDuration(180L)
                .setInterpolator(new DecelerateInterpolator()).withEndAction(new PlayerEventTask(this, layout, 27)).start();
    }

    /**
     * Fetches the selected title's details, including its episodes, with a new sequence number in
     * the callback. A closed repository gets a dispatcher without a callback; a URL that
     * CatalogStore rejects fails at once through the same callback.
     */
    public final void loadDetail() {
        if (!released) {
            HighlightSpec selected = selectedItem;
            if (selected != null) {
                int sequence = ++detailSequence;
                episodesLoading = true;
                episodesFailed = false;
                DetailCallback callback = new DetailCallback();
                callback.owner = this;
                callback.sequence = sequence;
                callback.title = selected;
                CallbackDispatcher request;
                if (repository.closed) {
                    request = new CallbackDispatcher(repository, null);
                } else if (!CatalogStore.isDetailUrl(selected.url)) {
                    ApiException error = new ApiException(3, 0);
                    request = new CallbackDispatcher(repository, callback);
                    request.dispatch(null, error);
                } else {
                    // The background job works on a copy under the key "d:<url>" on the detail
                    // executor, not on selectedItem itself.
                    HighlightSpec copy = CatalogStore.copyOf(selected);
                    request = repository.fetch("d:" + copy.url, false, repository.detailExecutor,
                            new DispatchingCallback(repository, copy, 5), callback);
                }
                // The request is stored only while episodesLoading is still set and no newer
                // loadDetail or closeDetail has changed detailSequence.
                if (episodesLoading && sequence == detailSequence) {
                    detailRequest = request;
                }
            }
        }
    }

    /** Rebuilds the continue-watching rail from saved progress, at most 24 unfinished titles. */
    public final void rebuildContinueRail() {
        PageState rail = continueRail;
        if (rail != null) {
            HashMap progressByUrl = rail.cache;
            HashSet keys = rail.seenKeys;
            ArrayList items = rail.items;
            items.clear();
            keys.clear();
            progressByUrl.clear();
            rail.state = 2;
            EntertainmentProgressStore progressStore = progressStore();
            if (progressStore != null) {
                ArrayList entries = progressStore.snapshot();
                for (int i = 0, size = entries.size(); i < size; i++) {
                    PosterImage progress = (PosterImage) entries.get(i);
                    // Skips invalid entries and those finished on their last known episode; a
                    // finished earlier episode stays, because the next one can still be played.
                    if (!isValidProgress(progress)
                            || (isFinished(progress) && progress.episodeNumber >= progress.episodeCount)) {
                        continue;
                    }
                    // Series URLs that UrlGuard rejects are left out.
                    if (!UrlGuard.isAllowedSitePath(progress.seriesPageUrl)) {
                        continue;
                    }
                    HighlightSpec item = new HighlightSpec();
                    String url = item.url = progress.seriesPageUrl;
                    item.title = progress.seriesTitle;
                    item.posterUrl = progress.posterUrl;
                    item.sourceId = progress.bookId;
                    item.episodeOffset = progress.firstSerial;
                    item.episodeCount = progress.episodeCount;
                    int slash = url.lastIndexOf('/');
                    // episodeUrl takes the last path segment, which keyOf then uses as the item's
                    // key.
                    item.episodeUrl = slash >= 0 ? item.url.substring(slash + 1) : "";
                    // Language flags and category are taken from the first matching feed title, or
                    // else from the first match in any rail other than this one.
                    HighlightSpec known = null;
                    for (int k = 0, count = loadedTitles.size(); k < count; k++) {
                        HighlightSpec candidate = (HighlightSpec) loadedTitles.get(k);
                        if (url.equals(candidate.url)) {
                            known = candidate;
                            break;
                        }
                    }
                    if (known == null) {
                        railSearch:
                        for (int r = 0, railCount = rails.size(); r < railCount; r++) {
                            PageState other = (PageState) rails.get(r);
                            ArrayList otherItems = other.items;
                            for (int k = 0, count = otherItems.size(); k < count; k++) {
                                HighlightSpec candidate = (HighlightSpec) otherItems.get(k);
                                if (url.equals(candidate.url) && other != continueRail) {
                                    known = candidate;
                                    break railSearch;
                                }
                            }
                        }
                    }
                    if (known != null) {
                        item.dubbed = known.dubbed;
                        item.subtitled = known.subtitled;
                        item.category = known.category;
                    }
                    // Keyed by series URL, so only the first progress entry per series appears;
                    // the snapshot order decides which one.
                    if (!keys.add(item.url)) {
                        continue;
                    }
                    items.add(item);
                    progressByUrl.put(item.url, progress);
                    if (items.size() == 24) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Puts failed rails (state 3) back to 0, reloads the dubbed rail straight away and restarts
     * the feed from page 1; other failed rails are only reset here.
     */
    public final void retryFailed() {
        for (int i = 0, size = rails.size(); i < size; i++) {
            PageState rail = (PageState) rails.get(i);
            if (rail.state == 3) {
                rail.state = 0;
            }
        }
        PageState dubbed = dubbedRail;
        if (dubbed != null && dubbed.state == 0) {
            loadRail(dubbed);
        }
        loadTitles(true);
    }
}
