// Stand-in for Media3's androidx.media3.common.util.ConditionVariable (library not served; readable name in the first commit): only the members callers use.
package app.util;

public final class Latch {
    private boolean open;

    public synchronized boolean open() {
        if (open) {
            return false;
        }
        open = true;
        notifyAll();
        return true;
    }

    public synchronized void block() throws InterruptedException {
        while (!open) {
            wait();
        }
    }
}
