// Stand-in for Media3's SystemHandlerWrapper (minified u.f0_2; library not served): only the members callers use.
package u;

import android.os.Handler;

public final class f0_2 {
    public final Handler a;

    public f0_2(Handler handler) {
        this.a = handler;
    }

    /** obtains a message holder */
    public static e0_2 d() {
        // A new holder is made on each call, where Media3 reuses holders from a shared pool.
        return new e0_2();
    }

    /** post */
    public boolean e(Runnable runnable) {
        return a.post(runnable);
    }

    public boolean post(Runnable runnable) {
        return a.post(runnable);
    }

    /** obtainMessage(what, arg1, arg2) */
    public e0_2 b(int what, int arg1, int arg2) {
        e0_2 message = d();
        message.a = a.obtainMessage(what, arg1, arg2);
        return message;
    }

    /** obtainMessage(what, obj) */
    public e0_2 c(int what, Object obj) {
        e0_2 message = d();
        message.a = a.obtainMessage(what, obj);
        return message;
    }
}
