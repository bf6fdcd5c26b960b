// Stand-in for Media3's the shared background executor (library not served; readable name in the first commit): only the members callers use.
package app.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ExecutorHolder {
    private static Executor io;

    public static synchronized Executor io() {
        if (io == null) {
            io = Executors.newSingleThreadExecutor();
        }
        return io;
    }
}
