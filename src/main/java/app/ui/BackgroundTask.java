/*
 * Runs one deferred action picked by mode, using two untyped arguments that are cast to whatever
 * that mode expects. The cases touch catalogue navigation, episode-list refresh, guest-peer
 * import, scrolling, view-count caching, hotspot teardown, a background update job, player state
 * and media-metrics reporting. Each instance does one thing, so callers build it with matching
 * arguments and post it to a thread or handler. Modes 13 and up forward one media-metrics event
 * each, and the default branch takes every mode not listed.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import b2.SpeedTestTask;
import app.core.support.DispatchingCallback;
import net.calnorix.geny.MainActivity;
import net.calnorix.geny.UpdateJob;

public final class BackgroundTask implements Runnable {

    public final int mode;

    public final Object first;

    public final Object second;

    /**
     * Nothing checks the arguments here: a pair that does not fit the mode only fails with a
     * ClassCastException when run executes.
     */
    public BackgroundTask(Object arg1, Object arg2, int mode) {
        super();
        this.mode = mode;
        this.first = arg1;
        this.second = arg2;
    }

    @Override
	public final void run() {
        switch (mode) {
            case 0: {
                final CategoryChipHolder st = (CategoryChipHolder) first;
                final Category cat = (Category) second;
                // Mode 0 opens the search for the chip's category key through the holder's owner.
                st.owner.openSearch(cat.key);
                return;
            }
            case 1: {
                final CatalogAdapter2 ca = (CatalogAdapter2) first;
                final HighlightSpec title = (HighlightSpec) second;
                final CatalogueView callback = ca.fragment;
                callback.openDetail(title);
                // openDetail may leave selectedItem null; playback starts only if a title became
                // current.
                if (callback.selectedItem != null) {
                    callback.play();
                }
                return;
            }
            case 2: {
                final PlayerController ep = (PlayerController) first;
                final app.compat.PositionListener listener = (app.compat.PositionListener) second;
                // Mode 2 only swaps the controller's listener reference; it notifies nothing.
                ep.suggestionsProvider = listener;
                return;
            }
            case 3: {
                final PlayerController ep2 = (PlayerController) first;
                final FrameLayout err = (FrameLayout) second;
                // The layer is hidden only if a hide is still pending and the same layer is still
                // shown, so a late callback cannot hide a layer that was replaced or shown again.
                if (ep2.statusHiding && ep2.statusLayer == err) {
                    err.setVisibility(View.GONE);
                    // Alpha is reset to fully opaque so the next time the layer is shown it does
                    // not start faded.
                    err.setAlpha(1.0F);
                    ep2.statusHiding = false;
                }
                return;
            }
            case 4: {
                final PlayerController ep3 = (PlayerController) first;
                final ArrayList<ListItem> seasonEpisodes = (ArrayList<ListItem>) second;
                // This is the controller's own list object, so the clear and addAll below change
                // it in place.
                final ArrayList allEpisodes = ep3.episodes;
                // The refresh is skipped unless the player is active and has a current episode.
                if (ep3.isPlayerActive() && ep3.episode != null) {
                    final ArrayList<ListItem> freshList = new ArrayList<>();
                    int foundCurrent = 0;
                    int index = 0;
                    final int length = seasonEpisodes.size();
                    while (index < length) {
                        final ListItem newEpisode = seasonEpisodes.get(index);
                        // Entries that are null or have no subtitle are dropped. Subtitles are the
                        // matching key, and the existing current and preloaded objects take the
                        // place of their fresh copies.
                        if (newEpisode != null && newEpisode.subtitle != null) {
                            if (newEpisode.subtitle.equals(ep3.episode.subtitle)) {
                                freshList.add(ep3.episode);
                                foundCurrent = 1;
                            } else if (ep3.preloadedEpisode != null && newEpisode.subtitle.equals(ep3.preloadedEpisode.subtitle)) {
                                freshList.add(ep3.preloadedEpisode);
                            } else {
                                freshList.add(newEpisode);
                            }
                        }
                        index++;
                    }
                    // The list is replaced only if the current episode appears in the fresh data.
                    // Otherwise the old list stays as it is.
                    if (foundCurrent != 0) {
                        allEpisodes.clear();
                        allEpisodes.addAll(freshList);
                        // The preload is kept only if it sits right after the current episode. For
                        // example, with the current episode at index 2, a preload at index 3 stays
                        // and one at index 4 is dropped.
                        if (ep3.preloadedEpisode != null && ep3.indexOfEpisode(ep3.preloadedEpisode) != ep3.indexOfEpisode(ep3.episode) + 1) {
                            ep3.dropPreload(false);
                        }
                        // The pending resume is cleared only when nothing is preloaded or being
                        // requested.
                        if (ep3.preloadedEpisode == null && ep3.preloadRequest == null) {
                            ep3.resumePending = false;
                        }
                        ep3.updateTitles();
                    }
                }
                return;
            }
            case 5: {
                final MainActivity act = (MainActivity) first;
                final String conf = (String) second;
                boolean failed = false;
                PeerConfig device = null;
                try {
                    // The guest import runs on this thread. A TransferException marks failure,
                    // while any other exception leaves both device null and failed false. Either
                    // way the outcome goes to the UI thread.
                    device = WireGuardPeers.addGuest(act, conf);
                } catch (final TransferException ce) {
                    failed = true;
                } catch (final Exception e) {
                }
                act.runOnUiThread(new DeferredAction2(act, device, failed, 1));
                return;
            }
            case 6: {
                final MainActivity act2 = (MainActivity) first;
                final SharingSection tabView = (SharingSection) second;
                // The scroll is applied only if this section still has focus when the task runs.
                if (act2.focusedSection == tabView) {
                    // The section top is placed 48 dp below the viewport top and clamped at zero.
                    // For example, a top of 100 px with dp(48) of 144 gives 0.
                    final int y = Math.max(0, tabView.content.getTop() - act2.dp(48.0F));
                    // Smooth scrolling is used only while system animations are enabled; otherwise
                    // the view jumps.
                    if (ValueAnimator.areAnimatorsEnabled()) {
                        act2.scrollView.smoothScrollTo(0, y);
                    } else {
                        act2.scrollView.scrollTo(0, y);
                    }
                }
                return;
            }
            case 7: {
                final ActivityTask2 cb = (ActivityTask2) first;
                final String uri = (String) second;
                final MainActivity act3 = cb.activity;
                // The link is stored before the page switch so page 2 can find it when it shows.
                act3.pendingLink = uri;
                act3.showPage(2);
                return;
            }
            case 8: {
                final Context ctx = (Context) first;
                final String vid = (String) second;
                try {
                    // A missing "views" field gives -1, and a negative count is never cached.
                    final long count = new DeviceAuth(ctx).fetchPlayView(vid).optLong("views", -1L);
                    if (count >= 0L) {
                        synchronized (ViewCounter.lock) {
                            // Each cached entry pairs the count with the elapsedRealtime time it
                            // was stored.
                            ViewCounter.viewCache.put(vid, new long[]{count, SystemClock.elapsedRealtime()});
                        }
                        Handler main = ViewCounter.mainHandler;
                        // The main-thread handler is created lazily on first use and kept in the
                        // shared static.
                        if (main == null) {
                            main = new Handler(Looper.getMainLooper());
                            ViewCounter.mainHandler = main;
                        }
                        main.post(new SpeedTestTask(1));
                    }
                } catch (final Exception ignored) {
                    synchronized (ViewCounter.lock) {
                        // On any failure the slug is taken out of knownSlugs, under the same lock
                        // as the cache.
                        ViewCounter.knownSlugs.remove(vid);
                    }
                }
                return;
            }
            case 9: {
                final HotspotSession wf = (HotspotSession) first;
                final CountDownLatch latch = (CountDownLatch) second;
                final HandlerThread thread = wf.handlerThread;
                try {
                    // Failures in the reset are swallowed so the latch is still counted down.
                    // Without that, a thread waiting on it would block forever.
                    wf.resetSession();
                } catch (final Throwable ignored) {
                }
                latch.countDown();
                // The handler thread is asked to quit only after the latch is released, and
                // quitSafely lets already-queued messages finish first.
                thread.quitSafely();
                return;
            }
            case 10: {
                final HotspotSession wf2 = (HotspotSession) first;
                final String event = (String) second;
                // The event is wrapped with callback kind 11 and runs only if the session's
                // current id is still current.
                wf2.runIfCurrent(wf2.sessionId, new DispatchingCallback(wf2, event, 11));
                return;
            }
            case 11: {
                final UpdateJob updateJob = (UpdateJob) first;
                final JobParameters params = (JobParameters) second;
                boolean reschedule = false;
                try {
                    UpdateHelper.checkForUpdate(updateJob);
                } catch (final Exception e2) {
                    // Only a failed update check asks the job scheduler to reschedule; a failed
                    // account sync below never does.
                    reschedule = true;
                }
                try {
                    if (DeviceAuth.isActivated(updateJob)) {
                        final SharedPreferences prefs = updateJob.getSharedPreferences("geny_background", 0);
                        final long now = System.currentTimeMillis();
                        final long lastSync = prefs.getLong("account_read", 0L);
                        // The sync is skipped if the last one was less than 3,000,000 ms (50
                        // minutes) ago. If the clock now reads at or before the stored time, the
                        // sync runs anyway and the stamp is rewritten.
                        if (now > lastSync && now - lastSync < 3000000L) {
                        } else {
                            prefs.edit().putLong("account_read", now).apply();
                            new DeviceAuth(updateJob).syncDevice();
                        }
                    }
                } catch (final Exception ex) {
                }
                // jobFinished is reached on every path, because both try blocks swallow their
                // exceptions.
                updateJob.jobFinished(params, reschedule);
                return;
            }
            case 12: {
                final y.w_2 cm = (y.w_2) first;
                final d2.x_2 inf = (d2.x_2) second;
                // The compound assignment writes the reduced value back into cm before the test,
                // so every call consumes its share even when it returns early.
                final int pendingCount = cm.I -= inf.c;
                if (inf.d) {
                    cm.J = inf.e;
                    cm.K = true;
                }
                // Everything below runs only once the reduced value reaches zero.
                if (pendingCount != 0) {
                    return;
                }
                final y.x0_2 req = (y.x0_2) inf.f;
                final r.z0_2 timeline = req.a;
                if (!cm.p0.a.p() && timeline.p()) {
                    cm.q0 = -1;
                    cm.r0 = 0L;
                }
                if (!timeline.p()) {
                    final List periodInfoList = Arrays.asList(((y.c1_2) timeline).h);
                    s2.a_2.t(periodInfoList.size() == cm.p.size());
                    for (int i = 0; i < periodInfoList.size(); i++) {
                        ((y.v_2) cm.p.get(i)).b = (r.z0_2) periodInfoList.get(i);
                    }
                }
                long discontinuityPositionMs = -9223372036854775807L;
                int discontinuityWindowIndex = -1;
                boolean positionDiscontinuity = true;
                // When cm.K is set, a discontinuity is reported unless both timelines are empty,
                // or the period and position both match the current state.
                if (cm.K) {
                    final boolean bothEmpty = req.a.p() && cm.p0.a.p();
                    final boolean samePeriod = req.b.b(cm.p0.b);
                    final boolean samePosition = req.d == cm.p0.s;
                    if (bothEmpty || samePeriod && samePosition) {
                        positionDiscontinuity = false;
                    }
                    if (positionDiscontinuity) {
                        discontinuityWindowIndex = cm.u();
                        // For a non-empty timeline and this request kind, the position is req.d
                        // plus the looked-up period's e field. For example, 5000 plus 2000 gives
                        // 7000. Otherwise req.d is used alone.
                        if (!timeline.p() && !req.b.c()) {
                            final r.x0_2 period = cm.o;
                            timeline.g(req.b.a, period);
                            discontinuityPositionMs = req.d + period.e;
                        } else {
                            discontinuityPositionMs = req.d;
                        }
                    }
                } else {
                    discontinuityWindowIndex = -1;
                    discontinuityPositionMs = -9223372036854775807L;
                    positionDiscontinuity = false;
                }
                // The flag is cleared before e0 so it does not carry into the next message.
                cm.K = false;
                cm.e0(req, 1, positionDiscontinuity, cm.J, discontinuityPositionMs, discontinuityWindowIndex, false);
                return;
            }
            case 13: {
                final z.k_2 sink = (z.k_2) first;
                final TrackChangeEvent event2 = (TrackChangeEvent) second;
                // Modes 13 to 16 and the default each hand one event type to the same reporting
                // object on the sink.
                sink.d.reportTrackChangeEvent(event2);
                return;
            }
            case 14: {
                final z.k_2 sink2 = (z.k_2) first;
                final NetworkEvent event3 = (NetworkEvent) second;
                sink2.d.reportNetworkEvent(event3);
                return;
            }
            case 15: {
                final z.k_2 sink3 = (z.k_2) first;
                final PlaybackErrorEvent event4 = (PlaybackErrorEvent) second;
                sink3.d.reportPlaybackErrorEvent(event4);
                return;
            }
            case 16: {
                final z.k_2 sink4 = (z.k_2) first;
                final PlaybackMetrics event5 = (PlaybackMetrics) second;
                sink4.d.reportPlaybackMetrics(event5);
                return;
            }
            default: {
                final z.k_2 sink5 = (z.k_2) first;
                final PlaybackStateEvent event6 = (PlaybackStateEvent) second;
                sink5.d.reportPlaybackStateEvent(event6);
            }
        }
    }
}
