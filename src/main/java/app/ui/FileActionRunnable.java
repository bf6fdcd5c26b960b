/*
 * Runs one of two actions on a file for MainActivity: mode 0 hands it to onApkReady, and any other
 * mode tries UpdateHelper.installApk.
 */
package app.ui;

import java.io.File;

import net.calnorix.geny.MainActivity;

public final class FileActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final File file;

    public FileActionRunnable(MainActivity activity, File f, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.file = f;
    }

    @Override
    public final void run() {
        int i = mode;
        File apk = file;
        MainActivity act = activity;

        switch (i) {
            case 0:
                act.onApkReady(apk);
                return;
            default:
                try {
                    UpdateHelper.installApk(act, apk);
                } catch (Exception e) {
                    act.runOnUiThread(new ActivityTask(act, 8));
                }
        }
    }
}
