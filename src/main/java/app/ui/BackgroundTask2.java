/*
 * Runs one background job chosen by kind: an update check, a device sync, saving the cached play
 * record, or flushing pending view counts. Exceptions from the first three calls are swallowed.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class BackgroundTask2 implements Runnable {
    public final int kind;
    public final Context context;

    public BackgroundTask2(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                Context ctx = context;
                try {
                    UpdateHelper.checkForUpdate(ctx);
                } catch (Exception e) {
                }
                break;
            case 1:
                Context ca = context;
                boolean ok = false;
                try {
                    new DeviceAuth(ca).syncDevice();
                    ok = true;
                } catch (Exception e) {
                }
                // ResumeTask is posted to the main looper whether or not the sync succeeded, and
                // it carries ok so the UI thread gets the outcome.
                new Handler(Looper.getMainLooper()).post(new ResumeTask(ok));
                break;
            case 2:
                Context ctx2 = context;
                SessionState item;
                // The cached record is read under TrialManager.lock, and the network save then
                // runs outside the lock.
                synchronized (TrialManager.lock) {
                    item = TrialManager.cachedRecord;
                }
                try {
                    new DeviceAuth(ctx2).savePlay(item.toJson());
                } catch (Exception ignored) {
                }
                break;
            case 3:
                Context ctx4 = context;
                // Kinds 3 and 5 only queue a kind-4 or kind-6 task on ViewCounter.executor. Both
                // of those reach flushPending, so the flush runs on that executor and not on the
                // caller's thread.
                ViewCounter.executor.execute(new BackgroundTask2(ctx4, 4));
                break;
            case 4:
                ViewCounter.flushPending(context);
                break;
            case 5:
                Context ctx5 = context;
                ViewCounter.executor.execute(new BackgroundTask2(ctx5, 6));
                break;
            default:
                ViewCounter.flushPending(context);
                break;
        }
    }
}
