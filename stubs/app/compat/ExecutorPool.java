// Stand-in for Media3's DefaultAudioSink's shared release executor (library not served; readable name in the first commit): only the members callers use.
package app.compat;

import java.util.concurrent.ExecutorService;

public final class ExecutorPool {
    public static final Object lock = new Object();
    public static int refCount;
    public static ExecutorService executor;
}
