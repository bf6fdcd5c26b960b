// Stand-in for Media3's BackgroundThreadStateHandler (minified d2.b_2; library not served): only the members callers use.
package d2;

public final class b_2 {
    /** pending updates */
    public int a;
    /** the background-thread handler (HandlerWrapper) */
    public final u.f0_2 c;
    /** background state */
    public Object e;
    /** foreground state */
    public Object f;

    public b_2(u.f0_2 handler, Object initialState) {
        this.c = handler;
        this.e = initialState;
        this.f = initialState;
    }

    /** Runs the task on the background thread. */
    public void n(Runnable task) {
        c.post(task);
    }

    /** Sets the state directly. */
    public void q(Object state) {
        this.f = state;
    }
}
