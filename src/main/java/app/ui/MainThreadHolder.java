package app.ui;

import android.os.Handler;
import android.os.Looper;

public abstract class MainThreadHolder {
  // shared handler for posting work to the main thread
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
