// Stand-in for Media3's a boolean listener event (library not served; readable name in the first commit): only the members callers use.
package app.player;

public final class FlagEvent {
    public final int kind;
    public final boolean flag;

    public FlagEvent(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
