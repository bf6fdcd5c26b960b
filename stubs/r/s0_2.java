// Stand-in for Media3's Player.Listener (minified r.s0_2; library not served): only the members callers use.
package r;

public interface s0_2 {
    /** onPositionDiscontinuity */
    default void H(int reason, t0_2 oldPosition, t0_2 newPosition) {
    }

    /** onIsPlayingChanged */
    default void I(boolean isPlaying) {
    }

    /** onVideoSizeChanged */
    default void a(k1_2 videoSize) {
    }

    /** onPlayerError */
    default void b(n0_2 error) {
    }

    /** onTrackSelectionParametersChanged */
    default void j(e1_2 parameters) {
    }

    /** onPlayWhenReadyChanged */
    default void o(int reason, boolean playWhenReady) {
    }

    /** onPlaybackParametersChanged */
    default void t(o0_2 parameters) {
    }

    /** onPlaybackStateChanged */
    default void v(int state) {
    }

    /** onMediaItemTransition */
    default void y(f0_2 mediaItem, int reason) {
    }
}
