// Stand-in for Media3's ListenerSet.Event (library not served; readable name in the first commit): only the members callers use.
package app.player;

public interface ListenerCall {
    void invoke(Object listener);
}
