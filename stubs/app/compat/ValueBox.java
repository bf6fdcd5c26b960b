// Stand-in for Media3's a mutable holder used by WakeLockManager and ListenerSet dispatch (library not served; readable name in the first commit): only the members callers use.
package app.compat;

import java.util.concurrent.CopyOnWriteArraySet;

import app.player.ListenerCall;

public final class ValueBox {
    public Object value;
    public Object target;

    /** Sends the call to every listener in the set. */
    public static void dispatch(CopyOnWriteArraySet listeners, ListenerCall call) {
        for (Object listener : listeners) {
            call.invoke(listener);
        }
    }
}
