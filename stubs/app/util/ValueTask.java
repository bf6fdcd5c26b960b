// Stand-in for Media3's BackgroundThreadStateHandler's state-delivery runnable (library not served; readable name in the first commit): only the members callers use.
package app.util;

public final class ValueTask implements Runnable {
    public final d2.b_2 store;
    public final Object state;
    public final int kind;

    public ValueTask(d2.b_2 store, Object state, int kind) {
        this.store = store;
        this.state = state;
        this.kind = kind;
    }

    @Override
    public void run() {
        store.f = state;
    }
}
