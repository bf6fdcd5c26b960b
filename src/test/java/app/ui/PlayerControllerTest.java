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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import net.calnorix.geny.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.CatalogueSite;

/** Issues 6 and 7: the episode player opened from a title, its controls, sheets, end card and PiP. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControllerTest {
    private static CatalogueSite site;
    private MainActivity activity;
    private EntertainmentProgressStore store;
    private PlayerController player;
    private HighlightSpec series;
    private final ArrayList<ListItem> episodes = new ArrayList<>();

    @BeforeClass
    public static void startSite() throws Exception {
        // Resolving an episode reads the catalogue stand-in, never the real site.
        site = CatalogueSite.start(0);
        System.setProperty("geny.site", site.url());
        System.setProperty("javax.net.ssl.trustStore", site.trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", CatalogueSite.PASSWORD);
        EntertainmentProgressStoreTest.installKeyStore();
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TunnelHelper.useEnglish = true;
        store = new EntertainmentProgressStore(activity);
        series = new HighlightSpec();
        series.url = "https://dramenia.com/fr/serie/demo";
        series.title = "Demo";
        series.sourceId = "book1";
        series.episodeCount = 40;
        for (int n = 1; n <= 40; n++) {
            ListItem episode = new ListItem();
            episode.subtitle = series.url + "/folge-" + n;
            episode.title = "Episode " + n;
            episode.sortOrder = n;
            episode.selectedIndex = n;
            episodes.add(episode);
        }
        player = new PlayerController(activity, store, null);
    }

    private void open(int number) {
        new PlayerSetupTask(player, series, episodes, episodes.get(number - 1), 0).run();
    }

    /** What the resolve result does once a stream is known: load it at the kept position. */
    private y.w_2 load() {
        player.stream = new EditableItem();
        player.stream.id = "https://cdn.example.org/v/demo.m3u8";
        player.loadStream(player.stream.id, "", player.positionMs);
        return player.player;
    }

    private static ArrayList<View> find(View root, Class<?> type) {
        ArrayList<View> found = new ArrayList<>();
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
            if (text.contentEquals(((TextView) view).getText())) {
                return (TextView) view;
            }
        }
        return null;
    }

    @Test
    public void opensTheEpisodeAtItsSavedPosition() {
        ListItem third = episodes.get(2);
        store.recordsByKey.put(series.url,
                EntertainmentProgressStore.buildRecord(series, third, 42000, 90000, false, System.currentTimeMillis(), null));
        open(3);
        assertTrue(player.dialog.isShowing());
        assertTrue(player.controlsVisible);
        assertNotNull(player.player);
        assertSame(third, player.episode);
        assertEquals(42000, player.positionMs);
        assertEquals("Episode 3 / 40", player.episodeTitleView.getText().toString());
    }

    @Test
    public void playPauseButtonTogglesPlayback() {
        open(1);
        y.w_2 exo = load();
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
        player.gestureView.layout(0, 0, 1000, 2000);
        PlayerController.handleDoubleTap(player, 900F, 500F);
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
        for (View view : find(player.sheet.contentScroll, Switch.class)) {
            if (((Switch) view).getText().toString().equals("Data saver")) {
                ((Switch) view).setChecked(true);
            }
        }
        new SettingClickListener(player, 1.5F, null, 0).onClick(null);
        assertEquals(1.5F, exo.p0.o.a, 0.001F);
        SharedPreferences prefs = activity.getSharedPreferences("entertainment_player_settings", 0);
        assertTrue(prefs.getBoolean("dataSaver", false));
        assertEquals(1.5F, prefs.getFloat("speed", 1F), 0.001F);
        PlayerController reopened = new PlayerController(activity, store, null);
        assertTrue(reopened.dataSaver);
        assertEquals(1.5F, reopened.playbackSpeed, 0.001F);
    }

    @Test
    public void episodePickerPagesByThirtyAndPlaysTheTappedEpisode() {
        open(3);
        player.showEpisodePicker(-1);
        View panel = player.sheet.contentScroll;
        assertNotNull(withText(panel, "1\u201330"));
        withText(panel, "31\u201340").performClick();
        panel = player.sheet.contentScroll;
        assertNotNull(withText(panel, "40"));
        assertNull(withText(panel, "12"));
        withText(panel, "35").performClick();
        assertSame(episodes.get(34), player.episode);
    }

    @Test
    public void nextEpisodeCardShowsInTheLastFiveSeconds() {
        open(1);
        y.w_2 exo = load();
        exo.durationMs = 60000L;
        exo.i(5, 50000L);
        player.updateProgressUi();
        assertFalse(player.nextCardShown);
        exo.i(5, 55800L);
        player.updateProgressUi();
        assertTrue(player.nextCardShown);
        assertEquals("Next episode in 5 s", player.nextCountdownText.getText().toString());
        player.showEndOverlay(false);
        assertEquals(View.VISIBLE, player.endOverlay.getVisibility());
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
        activity.sendBroadcast(new Intent("net.calnorix.geny.PIP_TOGGLE").setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exo.D());
        player.exitPictureInPicture();
        assertFalse(player.inPictureInPicture);
        assertTrue(player.dialog.isShowing());
        assertNull(player.pipReceiver);
    }

    @Test
    public void closingSavesProgressAndReleasesThePlayer() {
        open(2);
        y.w_2 exo = load();
        exo.durationMs = 90000L;
        exo.i(5, 33000L);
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
        assertEquals("Reconnecting\u2026", player.statusTitle.getText().toString());
        assertEquals(View.GONE, player.retryButton.getVisibility());
        PlayerController.onSourceFailure(player, 1);
        assertEquals(1, player.failureReason);
        assertEquals(View.VISIBLE, player.retryButton.getVisibility());
        assertEquals("Try again", player.retryButton.getText().toString());
    }
}
