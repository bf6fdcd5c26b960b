// Stand-in for Media3's androidx.media3.common.util.HandlerWrapper (library not served).
package threading;

import android.os.Handler;

public final class MainThreadExecutor {
    public final Handler handler;

    public MainThreadExecutor(Handler handler) {
        this.handler = handler;
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
