// Stand-in for Media3's androidx.media3.common.util.Clock (library not served): creates handlers.
package threading;

import android.os.Handler;
import android.os.Looper;

public interface HandlerFactory {
    HandlerFactory DEFAULT = (looper, callback) -> new MainThreadExecutor(new Handler(looper, callback));

    MainThreadExecutor createHandler(Looper looper, Handler.Callback callback);
}
