// Stand-in for Media3's an ExoPlayerImpl state-transform lambda (minified y.q_2; library not served): only the members callers use.
package y;

public final class q_2 {
    public final int value;
    public final int kind;

    public q_2(int value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    /** Returns the new state; the stand-in's state is the value itself. */
    public Object apply(Object state) {
        return value;
    }
}
