/*
 * Thread factory that gives each new thread a numbered name, daemon status and a fixed priority.
 */
package app.ui;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory2 implements ThreadFactory {

    public final String prefix;
    public final AtomicInteger counter;
    public final int priority;

    public NamedThreadFactory2(String prefix, AtomicInteger counter, int priority) {
        this.prefix = prefix;
        this.counter = counter;
        this.priority = priority;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // incrementAndGet runs before naming, so the first thread is "prefix-1", and factories
        // that share one counter never repeat a number.
        Thread thread = new Thread(r, prefix + "-" + counter.incrementAndGet());
        thread.setDaemon(true);
        thread.setPriority(priority);
        return thread;
    }
}
