// Stand-in for Media3's androidx.media3.common.util.ConditionVariable (minified u.f_2; library not served): only the members callers use.
package u;

public final class f_2 {
    public final Object clock;
    private boolean open;

    public f_2(Object clock) {
        this.clock = clock;
    }

    public synchronized void open() {
        open = true;
        notifyAll();
    }

    /** blockUninterruptible(timeoutMs): true once opened within the timeout */
    public synchronized boolean b(long timeoutMs) {
        // The wait is timed with System.currentTimeMillis, not the clock field, which Media3's
        // ConditionVariable reads for its timeouts.
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while (!open && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return open;
    }
}
