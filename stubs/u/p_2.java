// Stand-in for Media3's androidx.media3.common.util.ListenerSet (minified u.p_2; library not served): only the members callers use.
package u;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArraySet;

public final class p_2 {
    public final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();
    private final ArrayDeque<Runnable> queued = new ArrayDeque<>();

    /** add */
    public void a(Object listener) {
        listeners.add(listener);
    }

    /** queueEvent */
    public void c(int eventFlag, Object event) {
        if (!(event instanceof m_2)) {
            return;
        }
        for (Object listener : listeners) {
            queued.add(() -> ((m_2) event).d(listener));
        }
    }

    /** flushEvents */
    public void b() {
        Runnable next;
        while ((next = queued.poll()) != null) {
            next.run();
        }
    }

    /** release */
    public void d() {
        // Clears the set and the queue only. Media3's release also marks the set released, so
        // later adds are ignored, and finishes each listener's pending iteration.
        listeners.clear();
        queued.clear();
    }

    /** sendEvent (queue and flush) */
    public void e(int eventFlag, m_2 event) {
        d(eventFlag, event);
    }

    /** sendEvent */
    public void d(int eventFlag, Object event) {
        c(eventFlag, event);
        b();
    }
}
