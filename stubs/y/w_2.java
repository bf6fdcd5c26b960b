// Stand-in for Media3's ExoPlayerImpl. A renderer: it keeps the player's state (playlist of media items, prepare, play/pause, position, speed, repeat, tracks, listeners) and decodes nothing (minified y.w_2; library not served): only the members callers use.
package y;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class w_2 extends r.g_2 {
    /** A flag holder with set methods (wake lock, wifi lock, audio-becoming-noisy, focus managers). */
    public static final class Toggle {
        public boolean enabled;

        public void a(boolean enabled) {
            this.enabled = enabled;
        }

        public void b(boolean enabled) {
            this.enabled = enabled;
        }

        /** release */
        public void f() {
            this.enabled = false;
        }
    }

    /** Bandwidth meter: keeps its event listeners. */
    public static final class Meter {
        public final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();

        /** removeEventListener */
        public void b(Object listener) {
            listeners.remove(listener);
        }
    }

    /** Device-id change listener holder (API 34). */
    public static final class DeviceIdListener {
        public WeakReference f;
        public Object g;
    }

    /** listeners (ListenerSet) */
    public final u.p_2 m = new u.p_2();
    /** analytics collector */
    public final z.f_2 r_3;
    /** internal player */
    public final d0_2 l;
    /** background-thread state handler */
    public final d2.b_2 B;
    public final CopyOnWriteArraySet primaryListeners = new CopyOnWriteArraySet();
    public final CopyOnWriteArraySet secondaryListeners = new CopyOnWriteArraySet();
    public final Toggle x = new Toggle();
    public final Toggle y_3 = new Toggle();
    public final Toggle z_3 = new Toggle();
    public final Toggle j = new Toggle();
    public final Meter t_3 = new Meter();
    public final u.b0_2 C = new u.b0_2();
    public DeviceIdListener D;
    /** window scratch */
    public final r.y0_2 a = new r.y0_2();
    /** released */
    public boolean j0;
    /** handleAudioFocus/ skip-silence style flag set by the app */
    public boolean L;
    /** repeat mode */
    public int G;
    /** shuffle */
    public boolean H;
    /** pending operation acks, discontinuity reason, pending discontinuity */
    public int I;
    public int J;
    public boolean K;
    public int q0;
    public long r0;
    /** media source holders */
    public final List<v_2> p = new ArrayList<>();
    /** period scratch */
    public final r.x0_2 o = new r.x0_2();
    public r.e_2 c0 = new r.e_2(0);
    public l_2 Q = new l_2(0L);
    public Surface V;
    public t.c_2 f0 = t.c_2.c;
    /** video format */
    public r.s_2 T;
    public r.k1_2 frameSize;
    public r.s_2 streamFormat;
    public boolean flagEnabled;
    public r.e1_2 trackParameters = new l0.k_2();
    public float volume = 1.0F;
    public r.h1_2 tracks = new r.h1_2();
    /** playback info */
    public x0_2 p0 = new x0_2(new r.z0_2());

    // Player state kept by the stand-in.
    public final ArrayList<r.f0_2> playlist = new ArrayList<>();
    public int itemIndex;
    public boolean playWhenReady;
    /** 1 idle, 2 buffering, 3 ready, 4 ended */
    public int playbackState = 1;
    public long positionMs;
    public long durationMs = -9223372036854775807L;
    private long startedAt;

    public w_2(k_2 builder) {
        HandlerThread playback = new HandlerThread("ExoPlayer:Playback");
        playback.start();
        // The playback thread only answers the release message (7): it opens the caller's
        // condition and ends.
        this.l = new d0_2(new u.f0_2(new Handler(playback.getLooper(), message -> {
            if (message.what == 7) {
                ((u.f_2) message.obj).open();
                playback.quitSafely();
            }
            return true;
        })));
        this.r_3 = new z.f_2(new u.f0_2(new Handler(playback.getLooper())));
        this.l.B = r_3;
        this.B = new d2.b_2(l.k, null);
    }

    /** verifyApplicationThread */
    public final void g0() {
    }

    /** getTrackSelectionParameters */
    public final r.e1_2 H() {
        return trackParameters;
    }

    /** setTrackSelectionParameters */
    public final void X(r.e1_2 parameters) {
        trackParameters = parameters;
    }

    /** getCurrentTracks */
    public final r.h1_2 z() {
        return tracks;
    }

    /** setVolume */
    public final void Z(float volume) {
        // Stores the volume as given, while Media3 clamps it to the range 0 to 1.
        this.volume = volume;
    }

    /** setPlaybackParameters */
    public final void V(r.o0_2 parameters) {
        positionMs = w();
        startedAt = SystemClock.elapsedRealtime();
        p0.o = parameters;
    }

    /** setPlayWhenReady */
    public final void U(boolean playWhenReady) {
        positionMs = w();
        startedAt = SystemClock.elapsedRealtime();
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            for (Object listener : m.listeners) {
                if (listener instanceof r.s0_2) {
                    ((r.s0_2) listener).o(1, playWhenReady);
                    ((r.s0_2) listener).I(g());
                }
            }
        }
    }

    /** getPlayWhenReady */
    public final boolean D() {
        return playWhenReady;
    }

    /** getPlaybackState */
    public final int E() {
        return playbackState;
    }

    /** isPlaying */
    @Override
    public final boolean g() {
        return playWhenReady && playbackState == 3;
    }

    /** getCurrentPosition: advances with the clock while playing */
    public final long w() {
        // Extrapolates from the clock and the speed, where Media3 reads the renderers' position.
        // For example, 1000 ms plus 2000 ms elapsed at speed 1.5 gives 4000, capped at the
        // duration when one is known.
        if (!g()) {
            return positionMs;
        }
        long now = positionMs + (long) ((SystemClock.elapsedRealtime() - startedAt) * p0.o.a);
        return durationMs > 0 ? Math.min(now, durationMs) : now;
    }

    /** getDuration */
    public final long B() {
        return durationMs;
    }

    /** getBufferedPosition */
    public final long p() {
        // Equals the current position, while Media3 reports how far media is buffered, which may
        // be ahead of it.
        return w();
    }

    /** getCurrentTimeline */
    public final r.z0_2 y() {
        return p0.a;
    }

    /** getCurrentMediaItemIndex */
    public final int u() {
        return itemIndex;
    }

    /** seekTo(command, positionMs) in the current item */
    public final void i(int command, long positionMs) {
        h(itemIndex, positionMs, false);
    }

    /** seekTo(mediaItemIndex, positionMs, isRepeatingCurrentItem) */
    public final void h(int mediaItemIndex, long positionMs, boolean repeatingCurrentItem) {
        int oldIndex = itemIndex;
        if (mediaItemIndex >= 0 && mediaItemIndex < Math.max(1, playlist.size())) {
            itemIndex = mediaItemIndex;
        }
        this.positionMs = positionMs == -9223372036854775807L ? 0L : positionMs;
        this.startedAt = SystemClock.elapsedRealtime();
        // A seek from ended goes straight to ready here, while Media3 moves to buffering.
        if (playbackState == 4) {
            playbackState = 3;
        }
        syncPeriod();
        for (Object listener : m.listeners) {
            if (listener instanceof r.s0_2) {
                ((r.s0_2) listener).H(oldIndex == itemIndex ? 1 : 2, new r.t0_2(oldIndex), new r.t0_2(itemIndex));
                if (oldIndex != itemIndex && itemIndex < playlist.size()) {
                    ((r.s0_2) listener).y(playlist.get(itemIndex), 2);
                }
            }
        }
    }

    /** Points the playback info's period at the current item (the stand-in's period uid is the item). */
    private void syncPeriod() {
        p0.a = new r.z0_2(playlist);
        p0.b = new i0.d0_2(itemIndex < playlist.size() ? playlist.get(itemIndex) : null);
    }

    /** seekToNext */
    public final void b() {
        if (itemIndex + 1 < playlist.size()) {
            h(itemIndex + 1, 0L, false);
        }
    }

    /** prepare */
    public final void N() {
        if (playbackState == 1 && !playlist.isEmpty()) {
            // Goes straight to ready, and an empty playlist stays idle. Media3 prepares into
            // buffering, or into ended when the timeline is empty.
            playbackState = 3;
            startedAt = SystemClock.elapsedRealtime();
            for (Object listener : m.listeners) {
                if (listener instanceof r.s0_2) {
                    ((r.s0_2) listener).v(3);
                    ((r.s0_2) listener).I(g());
                }
            }
        }
    }

    /** stop */
    public final void a0() {
        positionMs = w();
        // Listeners hear nothing of this change to idle, unlike with Media3's stop.
        playbackState = 1;
    }

    /** removeMediaItems(fromIndex, toIndex) */
    public final void P(int fromIndex, int toIndex) {
        int to = Math.min(toIndex, playlist.size());
        if (fromIndex < to) {
            playlist.subList(fromIndex, to).clear();
            if (itemIndex >= to) {
                itemIndex -= to - fromIndex;
            } else if (itemIndex >= fromIndex) {
                itemIndex = Math.min(fromIndex, Math.max(0, playlist.size() - 1));
            }
            syncPeriod();
        }
    }

    /** setMediaSources(sources, startIndex, startPositionMs, resetPosition) */
    public final void S(List sources, int startIndex, long startPositionMs, boolean resetPosition) {
        playlist.clear();
        for (Object source : sources) {
            playlist.add(((i0.a_2) source).mediaItem);
        }
        itemIndex = Math.max(0, startIndex);
        syncPeriod();
        positionMs = startPositionMs == -9223372036854775807L ? 0L : startPositionMs;
        playbackState = 1;
    }

    /** addMediaSource: appends to the playlist */
    public final void addMediaSource(i0.a_2 source) {
        playlist.add(source.mediaItem);
        syncPeriod();
    }

    /** sendRendererMessage(trackType, messageType, payload): no renderer, nothing to send */
    public final void R(int trackType, int messageType, Object payload) {
    }

    /** removeSurfaceCallbacks */
    public final void Q() {
    }

    public final void setSurface(Surface surface) {
        this.V = surface;
    }

    /** updatePlaybackInfo(playbackInfo, ...): the stand-in only stores it */
    public final void e0(x0_2 info, int timelineChangeReason, boolean positionDiscontinuity, int discontinuityReason,
            long discontinuityPositionMs, int discontinuityWindowIndex, boolean repeatingCurrentItem) {
        this.p0 = info;
    }

    /** copyWithPlaybackState */
    public static x0_2 J(x0_2 info, int playbackState) {
        x0_2 copy = info.a();
        copy.e = playbackState;
        return copy;
    }
}
