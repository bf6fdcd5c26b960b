// Stand-in for Media3's ListenerSet.IterationFinishedEvent (minified u.n_2; library not served): only the members callers use.
package u;

public interface n_2 {
    void c(Object listener, r.q_2 flags);
}
