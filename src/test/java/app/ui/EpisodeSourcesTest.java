package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.calnorix.geny.MainActivity;

import server.CatalogueSite;

/** Issue 6: resolving an episode's stream, its fallbacks, and the prefetch of the next one. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeSourcesTest {
    private static CatalogueSite site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = CatalogueSite.start(0);
        System.setProperty("geny.site", site.url());
        System.setProperty("javax.net.ssl.trustStore", site.trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", CatalogueSite.PASSWORD);
    }

    @AfterClass
    public static void stopSite() {
        System.clearProperty("geny.site");
        site.stop();
    }

    @Test
    public void playingAnEpisodeResolvesItThenShowsTheCodesOwnError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TunnelHelper.useEnglish = true;
        HighlightSpec series = new HighlightSpec();
        series.url = "https://dramenia.com/fr/serie/le-pdg-et-moi";
        series.title = "Le PDG et moi";
        ArrayList<ListItem> episodes = new ArrayList<>();
        for (int n = 1; n <= 2; n++) {
            ListItem episode = new ListItem();
            episode.subtitle = series.url + "/folge-" + n;
            episode.title = "Episode " + n;
            episode.sortOrder = n;
            episodes.add(episode);
        }
        PlayerController player = new PlayerController(activity, new EntertainmentProgressStore(activity), null);
        new PlayerSetupTask(player, series, episodes, episodes.get(1), 0).run();
        assertEquals("Preparing episode\u2026", player.statusTitle.getText().toString());
        // Page scrape (bookId, serial), then the episode-source API, on the source pool; the
        // result comes back on the main thread. The stream key in decryptEnvelope is a
        // placeholder, so no source URL decrypts: code 5, "no compatible public stream".
        for (int i = 0; i < 400 && player.failureReason == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(player.statusTitle.getText().toString(), 5, player.failureReason);
        assertNull(player.activeRequest);
        assertEquals("Unsupported format", player.statusTitle.getText().toString());
        assertEquals("Try again", player.retryButton.getText().toString());
        assertEquals(View.VISIBLE, player.episodesButton.getVisibility());
    }

    @Test
    public void fallbacksSkipThePrimaryDuplicatesAndRefusedUrls() {
        EditableItem source = new EditableItem();
        source.id = "https://tqshort.com/v/1.m3u8";
        // A mirror HLS source has two proxy variants; an MP4 source has none.
        StringPair viaProxy = EpisodeSources.rewriteCandidate(new StringPair(source.id, "application/x-mpegURL"), 1);
        assertTrue(viaProxy.first.startsWith("https://cdn.dramadizilerim.xyz/m/"));
        assertNull(EpisodeSources.rewriteCandidate(new StringPair("https://tqshort.com/v/1.mp4", "video/mp4"), 0));
        EpisodeSources.addCandidate(source, new StringPair(source.id, "application/x-mpegURL"));
        EpisodeSources.addCandidate(source, viaProxy);
        EpisodeSources.addCandidate(source, new StringPair(viaProxy.first, "video/mp4"));
        EpisodeSources.addCandidate(source, new StringPair("http://tqshort.com/v/1.m3u8", ""));
        assertEquals(1, source.tags.size());
        assertEquals("application/x-mpegURL", ((StringPair) source.tags.get(0)).second);
    }

    @Test
    public void prefetchKeepsTheNextEpisodeAndReleasesItsKeys() throws Exception {
        String page = "https://dramenia.com/fr/serie/mariage-secret/folge-5";
        String[] keys = EpisodeSources.buildKeys(5, "b1003", page);
        assertEquals(2, keys.length);
        PrefetchTask task = new PrefetchTask("b1003", 5, page, keys);
        for (String key : keys) EpisodeSources.inFlightFetches.put(key, task);
        EditableItem resolved = new EditableItem();
        resolved.id = "https://tqshort.com/v/5.m3u8";
        resolved.updatedAt = SystemClock.elapsedRealtime() + 600000L;
        EpisodeSources.cacheSource(resolved, keys);
        task.run();
        assertEquals(resolved.id, ((EditableItem) task.future.get(1, TimeUnit.SECONDS)).id);
        assertFalse(EpisodeSources.inFlightFetches.containsKey(keys[0]));
        // Already cached: a second prefetch claims nothing.
        EpisodeSources.prefetch(5, "b1003", page);
        assertFalse(EpisodeSources.inFlightFetches.containsKey(keys[1]));

        // A prefetch the pool can no longer take completes empty and gives its keys back.
        ThreadPoolExecutor closed = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1));
        closed.shutdown();
        PrefetchTask rejected = new PrefetchTask("b1003", 6, null, new String[]{"b1003:6"});
        EpisodeSources.inFlightFetches.put("b1003:6", rejected);
        new QueueRejectionHandler().rejectedExecution(rejected, closed);
        assertNull(rejected.future.get(1, TimeUnit.SECONDS));
        assertTrue(EpisodeSources.inFlightFetches.isEmpty());
    }
}
