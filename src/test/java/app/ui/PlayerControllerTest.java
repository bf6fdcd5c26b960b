/*
 * Drives PlayerController inside a fresh MainActivity under Robolectric. Each test builds a
 * 40-episode series, opens one episode through PlayerSetupTask and, where playback is needed,
 * replaces the resolve with load, which hands a fixed stream URL to loadStream at the kept
 * position. Gestures are sent as MotionEvents to the gesture view, and timers advance by idling
 * the main looper for a set time. Progress goes into an EntertainmentProgressStore that the test
 * reads back. The last test instead goes through the full catalogue page against the local
 * CatalogueSite and waits for its loads. After every test the player is released, so no resolve,
 * prefetch or timer leaks into the next test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.calnorix.geny.MainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.CatalogueSite;

/** The episode player opened from a title, its controls, sheets, end card and PiP. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControllerTest {
    private static CatalogueSite site;
    private MainActivity activity;
    private EntertainmentProgressStore store;
    private PlayerController player;
    private HighlightSpec series;
    /**
     * Filled by setUp; its positions 0 to 39 hold episodes 1 to 40.
     */
    private final ArrayList<ListItem> episodes = new ArrayList<>();

    @BeforeClass
    public static void startSite() throws Exception {
        // Resolving an episode reads the catalogue stand-in, never the real site.
        site = CatalogueSite.start(0).trust();
        // Installed once for the class so that the progress stores built in setUp can encrypt
        // their records.
        EntertainmentProgressStoreTest.installKeyStore();
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
        System.clearProperty("geny.site");
    }

    @Before
    public void setUp() {
        // Each test gets a new activity, and the stores and the player are built on it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TunnelHelper.useEnglish = true;
        store = new EntertainmentProgressStore(activity);
        series = new HighlightSpec();
        series.url = "https://dramenia.com/fr/serie/demo";
        series.title = "Demo";
        series.sourceId = "book1";
        series.episodeCount = 40;
        // Each episode page is the series URL plus "/folge-n", with sortOrder and selectedIndex
        // both set to n; progress records and the picker rely on this numbering.
        for (int n = 1; n <= 40; n++) {
            ListItem episode = new ListItem();
            episode.subtitle = series.url + "/folge-" + n;
            episode.title = "Episode " + n;
            episode.sortOrder = n;
            episode.selectedIndex = n;
            episodes.add(episode);
        }
        // Built before any episode is opened; open(n) attaches the series and episode.
        player = new PlayerController(activity, store, null);
    }

    /** Stops the player's resolves, prefetches and timers, so none runs into the next test. */
    @After
    public void tearDown() {
        // Some tests release the player themselves, so it is only released again when it is still
        // active.
        if (!player.released) {
            player.release();
        }
        TunnelHelper.useEnglish = false;
    }

    private void open(int number) {
        // Runs the setup task on the test thread, so the dialog and controls exist as soon as this
        // returns; n is 1-based.
        new PlayerSetupTask(player, series, episodes, episodes.get(number - 1), 0).run();
    }

    /** What the resolve result does once a stream is known: load it at the kept position. */
    private y.w_2 load() {
        // The real resolve (which fails: the stream key is a placeholder) is dropped, as delivery
        // clears it; else its late failure would race with the test's own steps.
        player.activeRequest.cancel();
        // Cleared along with the cancel, because the stream below is set as if the resolve had
        // already delivered it.
        player.activeRequest = null;
        player.stream = new EditableItem();
        player.stream.id = "https://cdn.example.org/v/demo.m3u8";
        // positionMs is the value the setup picked, such as a saved position, so playback starts
        // where the record says.
        player.loadStream(player.stream.id, "", player.positionMs);
        return player.player;
    }

    private static ArrayList<View> find(View root, Class<?> type) {
        ArrayList<View> found = new ArrayList<>();
        // Includes the root itself when it matches, then every matching descendant in depth-first
        // order.
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static TextView withText(View root, String text) {
        for (View view : find(root, TextView.class)) {
            // The text must match exactly, so "1" does not match "12"; the first match in tree
            // order wins and null means none.
            if (text.contentEquals(((TextView) view).getText())) {
                return (TextView) view;
            }
        }
        return null;
    }

    /** Runs the main looper until done holds (the catalogue loads on its own threads), 60 s at most. */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The bound is 60 s of real time, measured with nanoTime. Each pass idles 20 ms of looper
        // time and then sleeps 20 ms for the background threads.
        for (long end = System.nanoTime() + 60_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            idle(20);
            Thread.sleep(20);
        }
        assertTrue("timed out: " + what, done.getAsBoolean());
    }

    /** No catalogue load (feed, rails, posters) is still running on the home screen. */
    private static boolean settled(CatalogueView home) {
        // Unlike GenyPlayTest's version, this one does not require the featured rail to be
        // finished, only not running, and it also waits on the similar rail when there is one.
        if (home.loading || home.featuredRail.state == 1 || !home.imageLoader.urlTasks.isEmpty()
                || home.similarRail != null && home.similarRail.state == 1) return false;
        for (Object rail : home.rails) if (((PageState) rail).state == 1) return false;
        return true;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger on the player surface: down at (x, y0), moved to y1 in two steps, then up. */
    private void drag(float x, float y0, float y1) {
        SwipeLayout surface = player.gestureView;
        long t = SystemClock.uptimeMillis();
        // All events share one down time. Moves arrive 50 ms apart through the midpoint, so the
        // view sees a steady vertical drag instead of a jump.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y1, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y1, 0));
        // A full second of looper time lets any slide or settle animation finish before the test
        // asserts.
        idle(1000);
    }

    @Test
    public void opensTheEpisodeAtItsSavedPosition() {
        ListItem third = episodes.get(2);
        // Saves 42 000 ms into episode 3 directly in the in-memory map, so open(3) resumes there.
        store.recordsByKey.put(series.url,
                EntertainmentProgressStore.buildRecord(series, third, 42000, 90000, false, System.currentTimeMillis(), null));
        open(3);
        assertTrue(player.dialog.isShowing());
        assertTrue(player.controlsVisible);
        assertNotNull(player.player);
        assertSame(third, player.episode);
        assertEquals(42000, player.positionMs);
        // The title shows the episode number against the series' episodeCount of 40.
        assertEquals("Episode 3 / 40", player.episodeTitleView.getText().toString());
    }

    @Test
    public void playPauseButtonTogglesPlayback() {
        open(1);
        y.w_2 exo = load();
        // Each click of the button flips the value read from the player, and a second click brings
        // it back.
        assertTrue(exo.D());
        player.playPauseButton.performClick();
        assertFalse(exo.D());
        player.playPauseButton.performClick();
        assertTrue(exo.D());
    }

    @Test
    public void doubleTapSkipsTenSecondsOnEachSide() {
        open(1);
        y.w_2 exo = load();
        exo.U(false);
        exo.i(5, 30000L);
        // Gives the surface a 1000 px width so that the tap positions below fall clearly on its
        // right or left side.
        player.gestureView.layout(0, 0, 1000, 2000);
        PlayerController.handleDoubleTap(player, 900F, 500F);
        // A tap at x 900 lands on the right side and moves 30 000 ms forward to 40 000; a tap at x
        // 100 moves back by the same 10 000 ms.
        assertEquals(40000L, exo.w());
        assertEquals("+10 s", player.skipForwardOverlay.label);
        PlayerController.handleDoubleTap(player, 100F, 500F);
        assertEquals(30000L, exo.w());
    }

    @Test
    public void settingsAreStoredAndReadBack() {
        open(1);
        y.w_2 exo = load();
        player.showSettings();
        assertTrue(player.sheet.visible);
        // The data saver switch is found by its label among all switches in the sheet, so the
        // order of the switches does not matter.
        for (View view : find(player.sheet.contentScroll, Switch.class)) {
            if (((Switch) view).getText().toString().equals("Data saver")) {
                ((Switch) view).setChecked(true);
            }
        }
        // Choosing 1.5 in the speed list both applies it to the player and stores it.
        new SettingClickListener(player, 1.5F, null, 0).onClick(null);
        assertEquals(1.5F, exo.p0.o.a, 0.001F);
        SharedPreferences prefs = activity.getSharedPreferences("entertainment_player_settings", 0);
        assertTrue(prefs.getBoolean("dataSaver", false));
        assertEquals(1.5F, prefs.getFloat("speed", 1F), 0.001F);
        // A new controller reads both settings back in its constructor, with no episode opened.
        PlayerController reopened = new PlayerController(activity, store, null);
        assertTrue(reopened.dataSaver);
        assertEquals(1.5F, reopened.playbackSpeed, 0.001F);
    }

    @Test
    public void episodePickerPagesByThirtyAndPlaysTheTappedEpisode() {
        open(3);
        // The picker opens on the page that holds the current episode, 3, so the first chip range
        // is shown.
        player.showEpisodePicker(-1);
        View panel = player.sheet.contentScroll;
        assertNotNull(withText(panel, "1\u201330"));
        withText(panel, "31\u201340").performClick();
        // The panel is looked up again after the chip tap, because the sheet's content is rebuilt.
        panel = player.sheet.contentScroll;
        assertNotNull(withText(panel, "40"));
        // Page 31 to 40 shows 40 but not 12, which shows that only one page of cells exists at a
        // time.
        assertNull(withText(panel, "12"));
        withText(panel, "35").performClick();
        // Tapping 35 plays position 34 of the list.
        assertSame(episodes.get(34), player.episode);
    }

    @Test
    public void nextEpisodeCardShowsInTheLastFiveSeconds() {
        open(1);
        y.w_2 exo = load();
        exo.durationMs = 60000L;
        // The player's own one-second progress ticker shows the card.
        exo.i(5, 50000L);
        // At 50 000 of 60 000 ms, 10 s remain, outside the last five seconds, so the card stays
        // hidden.
        idle(1000);
        assertFalse(player.nextCardShown);
        // At 55 800 ms, 4.2 s remain. The countdown may read 4 or 5, depending on whether the
        // ticker runs before or after the extra second of looper time, hence the regular
        // expression.
        exo.i(5, 55800L);
        idle(1000);
        assertTrue(player.nextCardShown);
        assertTrue(player.nextCountdownText.getText().toString().matches("Next episode in [45] s"));
        player.showEndOverlay(false);
        assertEquals(View.VISIBLE, player.endOverlay.getVisibility());
        // The end overlay's primary button plays the next episode, position 1.
        player.endPrimaryButton.performClick();
        assertSame(episodes.get(1), player.episode);
    }

    @Test
    public void pictureInPictureHasItsPlayPauseAction() {
        open(1);
        y.w_2 exo = load();
        player.enterPictureInPicture();
        assertTrue(player.inPictureInPicture);
        assertTrue(player.isPlayerActive());
        // The broadcast is restricted to the app's package, and the idle delivers it to the
        // receiver registered on entry.
        activity.sendBroadcast(new Intent("net.calnorix.geny.PIP_TOGGLE").setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exo.D());
        player.exitPictureInPicture();
        assertFalse(player.inPictureInPicture);
        assertTrue(player.dialog.isShowing());
        // Leaving picture-in-picture unregisters the receiver and clears its field, while the
        // dialog stays open.
        assertNull(player.pipReceiver);
        // Closed while in picture-in-picture: its layout leaves the activity's window.
        View root = player.rootLayout;
        player.enterPictureInPicture();
        player.release();
        // A release during picture-in-picture has to detach the player layout from the activity
        // window, which the null parent shows.
        assertNull(root.getParent());
        assertFalse(player.inPictureInPicture);
    }

    @Test
    public void closingSavesProgressAndReleasesThePlayer() {
        open(2);
        y.w_2 exo = load();
        exo.durationMs = 90000L;
        exo.i(5, 33000L);
        // Release writes progress before dropping the player, so the store holds the 33 000 ms
        // position and the page of episode 2.
        player.release();
        assertNull(player.player);
        assertNull(player.dialog);
        PosterImage saved = store.get(series.url);
        assertEquals(33000, saved.positionMs);
        assertEquals(series.url + "/folge-2", saved.episodePageUrl);
    }

    @Test
    public void sourceFailuresRetryTwiceThenShowTheErrorScreen() {
        open(1);
        PlayerController.onSourceFailure(player, 1);
        PlayerController.onSourceFailure(player, 1);
        // The first two failures keep the reconnecting state without offering a retry button.
        assertEquals("Reconnecting\u2026", player.statusTitle.getText().toString());
        assertEquals(View.GONE, player.retryButton.getVisibility());
        PlayerController.onSourceFailure(player, 1);
        // The third failure gives up, keeps the reason it was passed and shows the "Try again"
        // button.
        assertEquals(1, player.failureReason);
        assertEquals(View.VISIBLE, player.retryButton.getVisibility());
        assertEquals("Try again", player.retryButton.getText().toString());
    }

    @Test
    public void longPressPlaysAtDoubleSpeedAndVerticalSwipesChangeEpisode() {
        open(1);
        y.w_2 exo = load();
        SwipeLayout surface = player.gestureView;
        surface.layout(0, 0, 1000, 2000);
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500F, 1000F, 0));
        // Holding the finger down for 1.5 s of looper time makes it a long press, which sets the
        // speed to 2 and shows the boost label.
        idle(1500);
        assertTrue(player.speedBoostActive);
        assertEquals(2F, exo.p0.o.a, 0.001F);
        assertEquals(View.VISIBLE, player.boostLabel.getVisibility());
        // Releasing the finger ends the boost and puts the speed back to 1.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 500F, 1000F, 0));
        assertFalse(player.speedBoostActive);
        assertEquals(1F, exo.p0.o.a, 0.001F);
        // Finger up: the next episode; finger down: back to the previous one.
        drag(500F, 1500F, 900F);
        assertSame(episodes.get(1), player.episode);
        assertFalse(player.slideInProgress);
        drag(500F, 500F, 1100F);
        assertSame(episodes.get(0), player.episode);
    }

    @Test
    public void lockHidesTheControlsAndLandscapeAsksForTheOrientation() {
        open(1);
        load();
        player.fullscreenButton.performClick();
        assertTrue(player.fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Back is consumed while in fullscreen: it leaves fullscreen and hands the orientation
        // back to the sensor default.
        assertTrue(player.handleBack());
        assertFalse(player.fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        View lock = withText(player.controlsLayer, "Lock");
        ((View) lock.getParent()).performClick();
        assertTrue(player.screenLocked);
        assertFalse(player.controlsVisible);
        assertEquals(View.GONE, player.controlsLayer.getVisibility());
        assertEquals(View.VISIBLE, player.lockOverlay.getVisibility());
        // A tap while locked only brings the unlock pill back; the controls stay hidden.
        player.gestureView.performClick();
        assertFalse(player.controlsVisible);
        player.lockOverlay.performClick();
        assertFalse(player.screenLocked);
        assertTrue(player.controlsVisible);
        assertEquals(View.GONE, player.lockOverlay.getVisibility());
    }

    @Test
    public void controlsHideByThemselvesAndTheSeekBarSeeks() {
        open(1);
        y.w_2 exo = load();
        exo.durationMs = 60000L;
        exo.i(5, 30000L);
        player.showControls();
        // Called directly so that the time label is filled before the ticker runs.
        player.updateProgressUi();
        assertEquals("0:30 / 1:00", player.timeLabel.getText().toString());
        assertEquals(60000L, player.seekBarView.duration);
        // 3.5 s of looper time is enough for the controls to hide by themselves, so the hide delay
        // is at most that long.
        idle(3500);
        assertFalse(player.controlsVisible);
        assertEquals(View.GONE, player.controlsLayer.getVisibility());
        player.gestureView.performClick();
        assertTrue(player.controlsVisible);
        // A tap three quarters along the track (10 dp insets at density 1) seeks there.
        PlaybackSeekBar bar = player.seekBarView;
        // A width of 420 with 10 dp insets at density 1 leaves a track from x 10 to 410. A tap at
        // 310 is (310 − 10) / 400 = 0.75 of the way along, and 0.75 of 60 000 ms is 45 000 ms.
        bar.layout(0, 0, 420, 48);
        exo.U(false);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 310F, 24F, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 310F, 24F, 0));
        assertEquals(45000L, exo.w());
        assertEquals("0:45 / 1:00", player.timeLabel.getText().toString());
        // A tap while the controls show hides them.
        player.gestureView.performClick();
        assertFalse(player.controlsVisible);
    }

    /** "Watch next" as the app opens the player: Geny Play's detail, its last episode, then the end. */
    @Test
    public void watchNextAfterTheLastEpisodeStartsASuggestedTitle() throws Exception {
        activity.getSharedPreferences("geny", 0).edit().putBoolean("terms_accepted", true).commit();
        // Rebuilt after the preferences commit, so this activity starts with the terms already
        // accepted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showPage(2);
        CatalogueView home = activity.catalogue;
        await("home", () -> !home.loadedTitles.isEmpty() && settled(home));
        HighlightSpec title = (HighlightSpec) home.gridItems.get(0);
        home.openDetail(title);
        await("episodes", () -> !home.episodesLoading && home.similarRail.state != 1);
        // The last episode cell's tap.
        home.selectedEpisodeIndex = home.episodes.size() - 1;
        assertTrue(home.play());
        // The test now works on the player that the catalogue page created; tearDown releases this
        // one.
        player = home.player;
        assertSame(home.episodes.get(home.episodes.size() - 1), player.episode);
        y.w_2 exo = load();
        // The same value is set on the player and passed to each PlaybackListener; after that, the
        // controller reports the episode as ended and shows the suggestions layer.
        exo.playbackState = 4;
        for (Object listener : exo.m.listeners) {
            if (listener instanceof PlaybackListener) {
                ((PlaybackListener) listener).v(4);
            }
        }
        assertTrue(player.ended);
        assertEquals(View.VISIBLE, player.suggestionsLayer.getVisibility());
        assertNotNull(withText(player.suggestionsLayer, "Watch next"));
        PendingItemRequest first = (PendingItemRequest) player.suggestions.get(0);
        // The first suggestion has to be a different title from the one that just ended.
        assertFalse(title.url.equals(first.item.url));
        for (View card : find(player.suggestionsLayer, View.class)) {
            // A card is matched on its click listener and on a content description that starts
            // with the trimmed title, because the text views inside it are not clickable.
            if (card.hasOnClickListeners() && card.getContentDescription() != null
                    && card.getContentDescription().toString().startsWith(first.item.title.trim())) {
                card.performClick();
                break;
            }
        }
        // Tapping the card switches the player to the suggested series and clears the ended state.
        assertEquals(first.item.url, player.series.url);
        assertFalse(player.ended);
        assertEquals(View.GONE, player.suggestionsLayer.getVisibility());
        // The suggested title's detail loads too: its results must not reach the next test.
        // (Home posters wait while the player is open: only running ones are awaited.)
        await("suggested title", () -> !home.episodesLoading && home.similarRail.state != 1
                && home.imageLoader.activeTasks.isEmpty()
                && (player.posterLoader == null || player.posterLoader.activeTasks.isEmpty()));
        // A last short idle lets any results still posted after the wait reach the views before
        // tearDown.
        idle(100);
    }
}
