/*
 * Tests how episodes are played and recovered. They cover the real resolve against a local
 * catalogue site and the fallback and refresh path on forbidden media. They also cover prefetch
 * key handling, the wait for the network after it drops, and the cellular and data-saver quality
 * cap. openPlayer builds an unstarted activity and a PlayerController, then runs PlayerSetupTask
 * mode 0 on the test thread. loaded also cancels the real resolve and loads a fixed stream. Most
 * checks read the status texts and failureReason after driving the main looper.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import net.calnorix.geny.MainActivity;

import server.CatalogueSite;

/** Resolving an episode, its fallbacks, playback failures and the prefetch of the next one. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeSourcesTest {
    private static CatalogueSite site;

    @Before
    public void startSite() throws Exception {
        // Started inside the test's sandbox, so the site's TLS comes from the same provider as the
        // app's (Robolectric puts Conscrypt first); started in @BeforeClass, handshakes were reset.
        if (site != null) return;
        // The field is static, so only the first test starts the site and later tests reuse it
        // until stopSite.
        site = CatalogueSite.start(0).trust();
    }

    @After
    public void resetLanguage() {
        TunnelHelper.useEnglish = false;
    }

    @AfterClass
    public static void stopSite() {
        // Cleared first so nothing resolves against the site's address once it stops.
        System.clearProperty("geny.site");
        site.stop();
    }

    /** Opens the player (CatalogueView's Play: PlayerSetupTask mode 0) on episode number of a series. */
    private static PlayerController openPlayer(String slug, int number) {
        // Built but never set up, so no lifecycle callbacks run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        HighlightSpec series = new HighlightSpec();
        series.url = "https://dramenia.com/fr/serie/" + slug;
        series.title = slug;
        ArrayList<ListItem> episodes = new ArrayList<>();
        // One more episode than asked for, so the requested episode always has a next one.
        for (int n = 1; n <= number + 1; n++) {
            ListItem episode = new ListItem();
            episode.subtitle = series.url + "/folge-" + n;
            episode.title = "Episode " + n;
            episode.sortOrder = n;
            episode.selectedIndex = n;
            episodes.add(episode);
        }
        PlayerController player = new PlayerController(activity, new EntertainmentProgressStore(activity), null);
        // Run on the test thread; episodes.get(number - 1) is episode number, since lists start at
        // 0.
        new PlayerSetupTask(player, series, episodes, episodes.get(number - 1), 0).run();
        return player;
    }

    @Test
    public void playingAnEpisodeResolvesItThenShowsTheCodesOwnError() throws Exception {
        TunnelHelper.useEnglish = true;
        PlayerController player = openPlayer("le-pdg-et-moi", 2);
        assertEquals("Preparing episode\u2026", player.statusTitle.getText().toString());
        // Page scrape (bookId, serial), then the episode-source API, on the source pool; the
        // result comes back on the main thread. The stream key in decryptEnvelope is a
        // placeholder, so no source URL decrypts: code 5, "no compatible public stream".
        // Waits past the resolve's own 15 s deadline: it may first wait up to 10 s for a
        // prefetch of the same episode still running (one an earlier test class started).
        for (int i = 0; i < 1200 && player.failureReason == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The loop above polls up to 1200 times at 25 ms, about 30 s, and stops as soon as
        // failureReason is nonzero; the status text is the message if the code differs.
        assertEquals(player.statusTitle.getText().toString(), 5, player.failureReason);
        // A finished resolve leaves no active request.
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
        // Equal to the source's own URL, so it is skipped.
        EpisodeSources.addCandidate(source, new StringPair(source.id, "application/x-mpegURL"));
        EpisodeSources.addCandidate(source, viaProxy);
        // Same URL as viaProxy with another type counts as a duplicate and is skipped.
        EpisodeSources.addCandidate(source, new StringPair(viaProxy.first, "video/mp4"));
        // The http form is refused, so only viaProxy, with its HLS type, stays.
        EpisodeSources.addCandidate(source, new StringPair("http://tqshort.com/v/1.m3u8", ""));
        assertEquals(1, source.tags.size());
        assertEquals("application/x-mpegURL", ((StringPair) source.tags.get(0)).second);
    }

    @Test
    public void forbiddenMediaTriesTheFallbackThenRefreshesThenShowsTheError() {
        TunnelHelper.useEnglish = true;
        PlayerController player = openPlayer("amour-interdit", 1);
        player.stream = new EditableItem();
        player.stream.id = "https://tqshort.com/v/1.m3u8";
        // updatedAt lies 600000 ms (ten minutes) ahead on the elapsed-realtime clock.
        player.stream.updatedAt = SystemClock.elapsedRealtime() + 600000L;
        player.stream.tags.add(new StringPair("https://toonshort.com/v/1.m3u8", "application/x-mpegURL"));
        player.loadStream(player.stream.id, "", 0L);
        PlaybackListener listener = new PlaybackListener(player, player.player);
        // The same error object is fed three times, and each call takes the next recovery step.
        r.n0_2 forbidden = new r.n0_2("Source error", 2004);
        forbidden.initCause(new w.u_2(403, null, Collections.EMPTY_MAP));
        listener.b(forbidden);
        // First failure: the single fallback tag becomes the stream URL.
        assertEquals("https://toonshort.com/v/1.m3u8", player.streamUrl);
        // No fallback left: one forced refresh of the stream.
        listener.b(forbidden);
        // A refresh time is now recorded, which the third failure compares against.
        assertTrue(player.lastRefreshAt != 0L);
        assertEquals("Reconnecting\u2026", player.statusTitle.getText().toString());
        // Forbidden again within 60 s: the error screen.
        listener.b(forbidden);
        // Third failure, within 60 s of the refresh: failure 3 with its error text.
        assertEquals(3, player.failureReason);
        assertEquals("Episode unavailable from the source", player.statusTitle.getText().toString());
    }

    @Test
    public void prefetchKeepsTheNextEpisodeAndReleasesItsKeys() throws Exception {
        String page = "https://dramenia.com/fr/serie/mariage-secret/folge-5";
        // Episode 5 with a book id and a page URL yields two keys.
        String[] keys = EpisodeSources.buildKeys(5, "b1003", page);
        assertEquals(2, keys.length);
        PrefetchTask task = new PrefetchTask("b1003", 5, page, keys);
        // Claims both keys for this task, as a running prefetch would.
        for (String key : keys) EpisodeSources.inFlightFetches.put(key, task);
        EditableItem resolved = new EditableItem();
        resolved.id = "https://tqshort.com/v/5.m3u8";
        resolved.updatedAt = SystemClock.elapsedRealtime() + 600000L;
        // Cached under both keys before run, so the task finds the result and completes its future
        // with it.
        EpisodeSources.cacheSource(resolved, keys);
        task.run();
        assertEquals(resolved.id, ((EditableItem) task.future.get(1, TimeUnit.SECONDS)).id);
        // Completing releases the task's claim on its keys.
        assertFalse(EpisodeSources.inFlightFetches.containsKey(keys[0]));
        // Already cached: a second prefetch claims nothing.
        EpisodeSources.prefetch(5, "b1003", page);
        // The cache hit means prefetch claims neither key.
        assertFalse(EpisodeSources.inFlightFetches.containsKey(keys[1]));

        // A prefetch the pool can no longer take completes empty and gives its keys back.
        ThreadPoolExecutor closed = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1));
        closed.shutdown();
        PrefetchTask rejected = new PrefetchTask("b1003", 6, null, new String[]{"b1003:6"});
        EpisodeSources.inFlightFetches.put("b1003:6", rejected);
        // The handler is called directly with the closed pool.
        new QueueRejectionHandler().rejectedExecution(rejected, closed);
        assertNull(rejected.future.get(1, TimeUnit.SECONDS));
        // Empty only because the earlier steps freed both keys of episode 5 as well.
        assertTrue(EpisodeSources.inFlightFetches.isEmpty());

        // The next episode's resolved stream is appended to the player's playlist (preload).
        PlayerController player = openPlayer("mariage-secret", 4);
        player.stream = new EditableItem();
        player.stream.id = "https://tqshort.com/v/4.m3u8";
        player.loadStream(player.stream.id, "", 0L);
        // Index 4 is episode 5, the one after the episode 4 now playing.
        ListItem next = (ListItem) player.episodes.get(4);
        // Mode 1 with the current episode generation treats the result as the next episode's
        // preload.
        new QueryState(player, player.episodeGeneration, next, 1).deliver(resolved, 0);
        assertEquals(next, player.preloadedEpisode);
        assertEquals(resolved.id, player.preloadUrl);
        // Two playlist entries: the current stream and the preloaded one.
        assertEquals(2, player.player.y().o());
    }

    /** The open player as a resolve left it: the real resolve dropped, a fresh stream loaded. */
    private static PlayerController loaded(String slug) {
        PlayerController player = openPlayer(slug, 1);
        // Cancelling the resolve openPlayer started keeps its later result from replacing the
        // stream loaded below.
        player.activeRequest.cancel();
        player.activeRequest = null;
        player.stream = new EditableItem();
        player.stream.id = "https://tqshort.com/v/1.m3u8";
        player.stream.updatedAt = SystemClock.elapsedRealtime() + 600000L;
        player.loadStream(player.stream.id, "", 0L);
        return player;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock and runs every post due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aNetworkFailureWaitsForTheNetworkThenRetries() {
        TunnelHelper.useEnglish = true;
        PlayerController player = loaded("la-princesse-perdue");
        ConnectivityManager connectivity = (ConnectivityManager) player.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // PlayerSetupTask registered the player's default-network callback (kind 0).
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(player.networkCallback));
        Network network = connectivity.getActiveNetwork();
        // Available then lost leaves the player offline; idle(0) runs the posts this triggers.
        player.networkCallback.onAvailable(network);
        player.networkCallback.onLost(network);
        idle(0);
        PlaybackListener listener = new PlaybackListener(player, player.player);
        for (int i = 0; i < 6 && player.failureReason == 0; i++) {
            // Up to six network errors of code 2001, stopping once failureReason turns nonzero.
            listener.b(new r.n0_2("Source error", 2001));
        }
        assertEquals(1, player.failureReason);
        assertEquals("Connection lost", player.statusTitle.getText().toString());
        // Offline: no timed retry, the player waits for the network.
        idle(40000);
        // After 40 s offline the failure still stands, since no timer retries.
        assertEquals(1, player.failureReason);
        player.networkCallback.onAvailable(network);
        idle(1000);
        // 1000 ms after the network returns, the retry has not yet fired.
        assertEquals(1, player.failureReason);
        idle(1500);
        // By 2500 ms it has: the failure clears and one network retry is counted.
        assertEquals(0, player.failureReason);
        assertEquals(1, player.networkRetries);
        assertEquals("Loading video\u2026", player.statusTitle.getText().toString());
        player.release();
        // release unregisters the network callback that PlayerSetupTask added.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void qualityIsCappedAt720pOnCellularOrWithDataSaver() {
        PlayerController player = loaded("retour-a-la-maison");
        // The resolved source with its quality variants, as EpisodeSources lists them (their
        // URLs come from decrypting with the placeholder key, so they are given here).
        EditableItem resolved = new EditableItem();
        resolved.id = "https://tqshort.com/v/1.m3u8";
        resolved.updatedAt = SystemClock.elapsedRealtime() + 600000L;
        resolved.items.add(new LinkEntry("1080p", "https://tqshort.com/v/1-1080.m3u8", "application/x-mpegURL"));
        resolved.items.add(new LinkEntry("720p", "https://tqshort.com/v/1-720.m3u8", "application/x-mpegURL"));
        resolved.items.add(new LinkEntry("480p", "https://tqshort.com/v/1-480.m3u8", "application/x-mpegURL"));
        // Robolectric's default network is cellular.
        new QueryState(player, player.loadGeneration, player.episode, 0).deliver(resolved, 0);
        // On cellular the 720p variant is picked, not the default stream.
        assertEquals("https://tqshort.com/v/1-720.m3u8", player.streamUrl);
        ConnectivityManager connectivity = (ConnectivityManager) player.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // With Wi-Fi set on the active network, the same result plays the main URL.
        new QueryState(player, player.loadGeneration, player.episode, 0).deliver(resolved, 0);
        assertEquals(resolved.id, player.streamUrl);
        player.dataSaver = true;
        // Data saver brings the 720p cap back even on Wi-Fi.
        new QueryState(player, player.loadGeneration, player.episode, 0).deliver(resolved, 0);
        assertEquals("https://tqshort.com/v/1-720.m3u8", player.streamUrl);
        player.release();
    }
}
