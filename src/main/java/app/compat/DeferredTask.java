/*
 * A Runnable that performs one of several deferred actions, chosen by kind, against a target whose
 * type depends on that kind. These actions cover player events, catalogue paging, episode slides,
 * extractor retries and hotspot sessions. index carries a per-kind argument such as a page, an
 * episode id, a token or an event value. Kinds 1 to 4 recheck the target's state when they run and
 * return without effect if that state has moved on.
 */
package app.compat;

import android.os.Looper;
import android.view.View;

import net.calnorix.geny.MainActivity;

import app.ui.CatalogueView;
import app.ui.PlayerController;
import app.ui.LocalHotspotCallback;
import app.ui.HotspotSession;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int index;

    public DeferredTask(int index, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void run() {
        int k = this.kind;

        // The kind selects which deferred action runs against the target.
        switch (k) {
            case 0: {
                HandlerDispatcher dispatcher = (HandlerDispatcher) this.target;
                // Increments analyticsCollector.a, hands n a PlayerEventTask with code 18 wrapping
                // the event value, then passes that value to q.
                int eventArg = this.index;
                y.t_2 playerImpl = dispatcher.owner;
                String utilInit = u.k0_2.a;
                d2.b_2 analyticsCollector = playerImpl.a.B;
                y.q_2 event = new y.q_2(eventArg, 2);
                analyticsCollector.getClass();
                s2.a_2.t(Looper.myLooper() == ((u.f0_2) analyticsCollector.c).a.getLooper());
                analyticsCollector.a++;
                analyticsCollector.n(new PlayerEventTask(analyticsCollector, event, 18));
                Integer pending = (Integer) analyticsCollector.e;
                analyticsCollector.q(eventArg);
                break;
            }
            case 1: {
                CatalogueView b = (CatalogueView) this.target;
                int requestedPage = this.index;

                // The page count is max(1, ceil(episodes / 30)): 61 episodes give pages 0 to 2,
                // and an empty list still has page 0. A request that is out of range, repeats the
                // current page or arrives after release leaves the view untouched.
                if (b.released || b.episodeRowsContainer == null ||
                        requestedPage == b.selectedEpisodePage || requestedPage < 0 ||
                        requestedPage >= Math.max(1, (b.episodes.size() + 29) / 30)) return;

                b.selectedEpisodePage = requestedPage;
                b.updatePageChips();
                b.buildEpisodeRows();
                // The rows are rebuilt before the fade, so the new page fades from transparent to
                // opaque over 220 ms.
                b.episodeRowsContainer.setAlpha(0.0f); b.episodeRowsContainer.animate().alpha(1.0f).setDuration(220).start();

                break;
            }
            case 2: {
                PlayerController b = (PlayerController) this.target;
                int toId = this.index;

                if (!b.slideInProgress) return;

                // The flag is cleared before switching, so a second task for the same slide is
                // ignored; each layer is reset afterwards only if it exists.
                b.slideInProgress = false; b.switchEpisode(toId);
                if (b.slidingLayer != null) b.slidingLayer.setTranslationY(0.0f);
                if (b.previewLayer != null) b.previewLayer.setVisibility(View.GONE);
                break;
            }
            case 3: {
                MainActivity mainActivity = (MainActivity) this.target;
                int extractorIndex = this.index;

                // index acts as a token, so only a task made for the current extractor advances
                // the index. E.g. index 2 with current 2 moves to 3 and tries the next extractor,
                // while the same task with current 3 does nothing.
                if (extractorIndex == mainActivity.currentExtractorIndex) {
                    mainActivity.currentExtractorIndex++;
                    mainActivity.tryNextExtractor();
                }

                break;
            }
            case 4: {
                LocalHotspotCallback manager = (LocalHotspotCallback) this.target;
                int i = this.index;
                HotspotSession hotspotManager = manager.owner;

                // Acts only for the current session while it is not stopped. If reporting
                // hotspot_stopped throws and the session is still not stopped, hotspot_failed is
                // tried, and a second throw is swallowed so that run never propagates it.
                if (i == hotspotManager.sessionId && !hotspotManager.stopped) {
                    try {
                        manager.owner.fail("hotspot_stopped");
                    } catch (Throwable stopError) {
                        if (!hotspotManager.stopped) {
                            try {
                                hotspotManager.fail("hotspot_failed");
                            } catch (Throwable failError) {
                            }
                        }
                    }
                }
                break;
            }
            default: {
                // Reached for kind 5, set by the y.d0_2 constructor, and for any kind other than 0
                // to 4. index selects an entry of eventListener.e, and an index outside that array
                // throws.
                y.d0_2 eventListener = (y.d0_2) this.target;
                int playlistSize = this.index;
                z.f_2 analytics = eventListener.B;
                int eventTime = eventListener.e[playlistSize].a.f;
                analytics.O(analytics.N(), 1033, new w0.c_2(27));
            }
        }
    }

    public DeferredTask(y.d0_2 target, int index, boolean flag) {
        this.kind = 5;
        this.target = target;
        this.index = index;
    }
}
