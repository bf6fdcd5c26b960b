/*
 * Drives MainActivity's catalogue page under Robolectric against a local CatalogueSite that is
 * started once for the class, covering the home feed, the detail screen, the dub filter, shared
 * links, search and the reload timers. Each test builds a fresh activity through launch, which
 * stores the accepted-terms flag, switches to page 2 and polls until every feed, rail and poster
 * load has ended. Those loads run off the main thread and only reach the views when the main
 * looper is idled, so every wait in this class both sleeps and idles. Views are found by their
 * text or content description through find and tapped through click. Row lists are compared as
 * space-joined names. The default time zone is captured for each test and restored after it,
 * because one test replaces it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.calnorix.geny.MainActivity;
import net.calnorix.geny.PlayShareTap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import server.CatalogueSite;

/** The Geny Play page of MainActivity against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class GenyPlayTest {
    /**
     * Shared by all tests of the class: one site is started before the first test and stopped
     * after the last.
     */
    private static CatalogueSite site;
    /**
     * Captured when JUnit creates the instance for a test, so it holds the zone in force before
     * that test changes anything.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @BeforeClass
    public static void startSite() throws Exception {
        // Port 0 lets the site take any free port.
        site = CatalogueSite.start(0).trust();
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
        // System properties outlive the class in the same JVM, so the site property is cleared
        // here rather than left for later test classes.
        System.clearProperty("geny.site");
    }

    @After
    public void restoreZone() {
        // Needed by the continue-watching test, which installs a synthetic zone to place local
        // midnight; without it, later tests would run in that zone.
        TimeZone.setDefault(zone);
    }

    /**
     * Polls at most 300 times with a 20 ms sleep, so it gives up after roughly 6 s of real time.
     * Each pass idles the main looper so that results posted from background loads are delivered.
     * The final check runs once more after the loop, so a condition that turns true on the last
     * pass still passes.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static MainActivity launch(Intent intent) throws InterruptedException {
        // The flag is written with commit, not apply, so it is already on disk when the activity
        // reads the preferences during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("geny", 0).edit()
                .putBoolean("terms_accepted", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Page 2 is the page later asserted through currentScreen as Geny Play.
        activity.showPage(2);
        // Returns only once settled holds, so the tests start from a fully loaded home screen.
        await(() -> settled(activity.catalogue));
        return activity;
    }

    /** The feed, the featured pick (which rebuilds the hero), every started rail and poster are done. */
    private static boolean settled(CatalogueView home) {
        // The check fails while the feed is loading, while no title has arrived, while the
        // featured rail is at any state other than 2, or while any poster URL task is still
        // queued.
        if (home.loading || home.loadedTitles.isEmpty() || home.featuredRail.state != 2
                || !home.imageLoader.urlTasks.isEmpty()) return false;
        // Rails that were never started are accepted; only a rail at state 1 keeps the screen
        // unsettled.
        for (Object rail : home.rails) if (((PageState) rail).state == 1) return false;
        return true;
    }

    /**
     * Every name is followed by one space, trailing one included, which is why the expected
     * strings in the assertions all end with a space.
     */
    private static String rowNames(java.util.List<ItemInfo> rows) {
        StringBuilder names = new StringBuilder();
        for (ItemInfo row : rows) names.append(row.name).append(' ');
        return names.toString();
    }

    /** The first view whose text or content description starts with label. */
    private static View find(View view, String label) {
        // The search is depth-first and checks a view before its children, so a labelled parent
        // wins over a labelled child. The check is a prefix match, so "Featured" also matches
        // "Featured picks". It returns null when nothing in the tree matches.
        CharSequence description = view.getContentDescription();
        if (description != null && description.toString().startsWith(label)
                || view instanceof TextView && ((TextView) view).getText().toString().startsWith(label)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the clickable view holding the first view labelled label. */
    private static void click(View root, String label) {
        // The label must exist: a null result makes the next line throw, and the test fails there.
        View view = find(root, label);
        while (!view.isClickable()) view = (View) view.getParent();
        // Walks up from the labelled view (often a TextView inside a card or a button row) to the
        // nearest clickable ancestor, so the click reaches the listener the user would trigger.
        view.performClick();
    }

    @Test
    public void homeShowsHeroRailsChipsAndPagedGridAndRefreshes() throws Exception {
        MainActivity activity = launch(new Intent());
        CatalogueView home = activity.catalogue;
        String rows = rowNames(home.rows);
        // Expected order: hero first, then the featured, newly-added, chips and romance rails,
        // each tagged with its position; the grid cards come after them.
        assertTrue(rows, rows.startsWith("hero rail:5:featured rail:3:newly-added rail:2:populer chips rail:3:romance "));
        assertTrue(rows, rows.contains(" grid card:https://dramenia.com/fr/serie/le-pdg-et-moi "));
        // The first feed page holds 6 grid items; the test later expects 8 once the last page is
        // in.
        assertEquals(6, home.gridItems.size());
        // The featured rail shows its picks, not its loading cells.
        shadowOf(Looper.getMainLooper()).idle();
        // Two levels up from the "Featured" header is the rail's container, so the next lookup
        // searches only that rail.
        View featured = (View) find(home.gridView, "Featured").getParent().getParent();
        assertNotNull(find(featured, ((HighlightSpec) home.featuredRail.items.get(0)).title));
        // The hero carousel steps every 6 s.
        assertTrue(home.heroItems.size() > 1);
        // The carousel is expected to advance by exactly one item per 6 s of looper time, so the
        // position is read here as the base for later checks.
        int hero = home.heroHolder.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(hero + 1, home.heroHolder.getCurrentPosition());
        // Paused, the carousel stands still; resumed, it steps again.
        android.app.Instrumentation host = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        // While paused, 6 more seconds of looper time leave the position at hero + 1. After the
        // resume, another 6 s bring it to hero + 2, which shows that the timer restarts.
        host.callActivityOnPause(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(hero + 1, home.heroHolder.getCurrentPosition());
        host.callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(hero + 2, home.heroHolder.getCurrentPosition());
        // Scrolling to the end of the grid loads the last page.
        home.gridView.smoothScrollToPosition(home.rows.size() - 1);
        await(() -> home.gridItems.size() == 8 && !home.loading);
        assertFalse(home.hasMore);
        // Pull-to-refresh reloads from the first page.
        new ActionRunnable(home, 10).run();
        assertTrue(home.gridRefresher.c);
        await(() -> !home.homeRefreshing && !home.loading);
        assertEquals(6, home.gridItems.size());
        assertFalse(home.gridRefresher.c);
    }

    @Test
    public void detailShowsSynopsisEpisodePagesShareAndBack() throws Exception {
        MainActivity activity = launch(new Intent());
        CatalogueView home = activity.catalogue;
        // Takes the first grid card, which the home assertion shows is the le-pdg-et-moi series.
        home.openDetail((HighlightSpec) home.gridItems.get(0));
        // The episode list and the similar rail load independently; both have to finish before the
        // assertions run.
        await(() -> !home.episodesLoading && home.similarRail.state == 2);
        assertEquals(64, home.episodes.size());
        assertNotNull(find(home.detailContainer, "Une stagiaire d\u00e9couvre"));
        assertNotNull(find(home.detailContainer, "64 episodes"));
        // Episodes in pages of 30: 1-30, 31-60, 61-64.
        assertEquals(3, home.pageChipRow.getChildCount());
        assertEquals(30, home.episodeCells.size());
        click(home.pageChipRow, "61\u201364");
        assertEquals(4, home.episodeCells.size());
        assertFalse(home.similarRail.items.isEmpty());
        click(home.detailContainer, "Share the series");
        // Sharing starts a chooser that wraps the send intent; the text is read from the inner
        // intent's EXTRA_TEXT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Le PDG et moi") && text.endsWith("/serie/le-pdg-et-moi"));
        // Back from the detail screen clears selectedItem, which returns the page to the home
        // grid.
        activity.handleBack();
        assertNull(home.selectedItem);
    }

    @Test
    public void frenchDubFilterAndSharedSeriesLink() throws Exception {
        CatalogueView home = launch(new Intent()).catalogue;
        // Turning the mode on filters the grid to its 3 dubbed items. Turning it off restores all
        // 6 without a reload, as the assertion runs right after the call.
        home.setLanguageMode(true);
        assertEquals(3, home.gridItems.size());
        for (Object item : home.gridItems) assertTrue(((HighlightSpec) item).dubbed);
        home.setLanguageMode(false);
        assertEquals(6, home.gridItems.size());

        // A shared https link: the site's hosts are hidden, so MainActivity opens without a series.
        Intent tap = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dramenia.com/serie/mariage-secret"));
        // PlayShareTap starts MainActivity during setup; the started intent is read from the
        // shadow instead of being run.
        PlayShareTap share = Robolectric.buildActivity(PlayShareTap.class, tap).setup().get();
        Intent main = shadowOf(share).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNull(main.getAction());
        // OPEN_SERIES with a series page opens its detail screen.
        Intent open = new Intent("net.calnorix.geny.OPEN_SERIES")
                .putExtra("page_url", "https://dramenia.com/fr/serie/mariage-secret");
        // The page_url extra names the series, and launch still waits for the home feed before the
        // detail screen is checked.
        CatalogueView opened = launch(open).catalogue;
        await(() -> !opened.episodesLoading);
        assertEquals("Mariage secret", opened.selectedItem.title);
        // Mariage secret has 45 episodes on the site, against 64 for the first series.
        assertEquals(45, opened.episodes.size());
    }

    @Test
    public void searchDebouncesPagesAndOpensResults() throws Exception {
        MainActivity activity = launch(new Intent());
        CatalogueView home = activity.catalogue;
        // The search entry is a ViewGroup labelled "Search" whose first child is the icon.
        assertTrue(((ViewGroup) find(home.rootFrame, "Search")).getChildAt(0) instanceof IconView2);
        click(home.rootFrame, "Search");
        CatalogView search = home.search;
        // An empty search shows the genre section, its chips and a state row.
        assertEquals("section:genres chips state ", rowNames(search.rows));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(search.list, "Browse by genre"));
        // Typing: the search starts 450 ms after the last keystroke, in the first looper pass that
        // reaches it (frames may move the looper clock on by more than the step).
        search.searchField.setText("revanche");
        // typed marks the keystroke. before is the looper time just before the step that sets the
        // query. The loop advances 10 ms per pass and stops once the query is set or after 1000
        // ms.
        long typed = SystemClock.uptimeMillis();
        long before = typed;
        while (search.query.isEmpty() && before - typed < 1000) {
            before = SystemClock.uptimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals("revanche", search.query);
        // Both bounds are needed, because a single step can move the clock by more than 10 ms. The
        // query must appear at 450 ms or later, and during the first step that starts before 450
        // ms. Example: if the last step starts at 440 and ends at 452, the query is set and 452 ≥
        // 450 with 440 < 450.
        assertTrue(SystemClock.uptimeMillis() - typed >= 450 && before - typed < 450);
        await(() -> !search.loading);
        assertEquals("card:https://dramenia.com/fr/serie/la-revanche-de-lina footer ", rowNames(search.rows));
        // The IME action searches at once; no match shows the state row.
        search.searchField.setText("zzz");
        // The query is set without idling the looper, so the IME action bypasses the 450 ms wait.
        search.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("zzz", search.query);
        await(() -> !search.loading);
        assertEquals("state ", rowNames(search.rows));
        // Clearing goes back to the empty search.
        search.clearButton.performClick();
        // No await is needed: clearing rebuilds the empty rows at once.
        assertEquals("section:genres chips state ", rowNames(search.rows));
        // Back closes the search and stays on Geny Play.
        activity.onBackPressed();
        // Back closes only the search overlay; currentScreen stays at page 2.
        assertNull(home.search);
        assertEquals(2, activity.currentScreen);

        // "See all" of a rail pages through its whole list; a result opens the detail screen.
        home.openSearch("newly-added");
        CatalogView all = home.search;
        // The first page (6) leaves the list's end in view, so the next page follows.
        await(() -> all.items.size() == 8 && !all.loading);
        assertFalse(all.hasMore);
        home.setLanguageMode(true);
        // With the dub filter on, the list shows 6 rows. The mode is switched back off before the
        // title is looked up, so the tapped row is in the full list.
        assertEquals(6, all.rows.size());
        home.setLanguageMode(false);
        // The title may be scrolled out of view; scrolling back and idling lets the list bind the
        // row's views so find can reach it.
        all.list.smoothScrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        click(all.list, "Le PDG et moi");
        assertEquals("Le PDG et moi", home.selectedItem.title);
    }

    @Test
    public void continueWatchingRailAndStaleAndMidnightReloads() throws Exception {
        // Progress saved as the player saves it (EntertainmentProgressStoreTest's key store).
        EntertainmentProgressStoreTest.installKeyStore();
        // Writes progress through a separate store, as the player does, so the activity has to
        // read it back from storage.
        EntertainmentProgressStore store = new EntertainmentProgressStore(RuntimeEnvironment.getApplication());
        HighlightSpec series = new HighlightSpec();
        series.url = "https://dramenia.com/fr/serie/mariage-secret";
        series.title = "Mariage secret";
        ListItem episode = new ListItem();
        episode.subtitle = series.url + "/folge-3";
        episode.sortOrder = 3;
        // The record is put and the dirty flag set while holding the store's monitor.
        synchronized (store) {
            store.recordsByKey.put(series.url, EntertainmentProgressStore.buildRecord(
                    series, episode, 30000, 60000, false, System.currentTimeMillis(), null));
            store.dirty = true;
        }
        // close shuts the store's executor down; waiting for its termination makes sure queued
        // work has finished before the activity builds its own store.
        store.close();
        assertTrue(store.executor.awaitTermination(5, TimeUnit.SECONDS));
        // Local time 23:58 now, so the midnight reload is due in about two minutes of looper time.
        long now = System.currentTimeMillis();
        // Picks a raw offset that puts local time at 23:58. Example: if now falls at 10:00 UTC (36
        // 000 000 ms into the day), the offset is 86 280 000 − 36 000 000 = 50 280 000. That is
        // over 12 h, so it becomes −36 120 000 (−10:02), and 10:00 − 10:02 gives 23:58 of the
        // previous day.
        int offset = (int) Math.floorMod(86_400_000L - 120_000L - now, 86_400_000L);
        // Keeps the offset within ±12 h without changing the local time of day it produces.
        if (offset > 43_200_000) offset -= 86_400_000;
        TimeZone.setDefault(new SimpleTimeZone(offset, "test"));
        MainActivity activity = launch(new Intent());
        CatalogueView home = activity.catalogue;
        await(() -> !home.continueRail.items.isEmpty());
        // The continue-watching rail takes position 0, between the hero and the featured rail, so
        // every later rail shifts by one.
        assertTrue(rowNames(home.rows), rowNames(home.rows).startsWith("hero rail:0: rail:5:featured "));
        assertEquals("Mariage secret", ((HighlightSpec) home.continueRail.items.get(0)).title);
        // The cached entry keeps the 30 000 ms position written into the record above.
        assertEquals(30000, ((PosterImage) home.continueRail.cache.get(series.url)).positionMs);

        // Five seconds after local midnight the home screen reloads. The wall clock is not the
        // looper's: the zone moves on by 2.5 minutes while the looper runs 3.
        int day = home.lastLoadDay;
        // The extra 150 000 ms moves local time from about 23:58 to about 00:00:30, past midnight.
        // The 3 minutes of looper time then let the reload timer, due about two minutes plus five
        // seconds after launch, fire.
        TimeZone.setDefault(new SimpleTimeZone(offset + 150_000, "test"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // lastLoadDay changes only when the reload runs; the wait that follows lets that reload
        // settle.
        assertTrue(home.lastLoadDay != day);
        await(() -> settled(home));
        assertEquals(6, home.gridItems.size());

        // Leaving the detail screen reloads only once the data is 30 minutes old.
        long loaded = home.lastLoadElapsed;
        home.openDetail((HighlightSpec) home.gridItems.get(0));
        await(() -> !home.episodesLoading);
        // Back right after opening the detail leaves lastLoadElapsed unchanged, because the data
        // is still fresh.
        activity.handleBack();
        assertEquals(loaded, home.lastLoadElapsed);
        home.openDetail((HighlightSpec) home.gridItems.get(0));
        await(() -> !home.episodesLoading);
        // Moves the elapsed-realtime clock 31 minutes ahead, past the 30-minute limit, so the next
        // back reloads, stamps lastLoadElapsed with the current elapsed time and sets loading.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        activity.handleBack();
        assertEquals(SystemClock.elapsedRealtime(), home.lastLoadElapsed);
        assertTrue(home.loading);
        // Waits for that reload so that none of its results reach a later test.
        await(() -> settled(home));
    }
}
