// Stand-in for Media3's ExoPlayerImpl.ComponentListener (minified y.t_2; library not served): only the members callers use.
package y;

public final class t_2 {
    /** the player */
    public final w_2 a;

    public t_2(w_2 player) {
        this.a = player;
    }
}
