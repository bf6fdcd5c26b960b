/*
 * Ties the image loader's pause, resume and close state to one activity's lifecycle callbacks. The
 * loader's activityRef is read on every event, and loader state changes only when the reported
 * activity is that same instance. Start and stop both change the paused flag and then call
 * processQueue, so the queue always runs against the new state.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity-lifecycle callbacks narrowed to the loader's host activity: starting and
 * stopping it resume or pause the loader, destroying it closes the loader.
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    public final ImageLoader cache;

    public ActivityLifecycleTracker(ImageLoader cache) {
        this.cache = cache;
    }

    @Override public final void onActivityCreated(Activity a, Bundle b) { }

    @Override public final void onActivityDestroyed(Activity a) {
        // Identity comparison: other activities are ignored, and once the reference is cleared no
        // activity can match.
        if (a == cache.activityRef.get()) cache.close();
    }

    @Override public final void onActivityPaused(Activity a) { }

    @Override public final void onActivityResumed(Activity a) { }

    @Override public final void onActivitySaveInstanceState(Activity a, Bundle b) { }

    @Override public final void onActivityStarted(Activity a) {
        // A closed loader is never resumed or paused again, even if its activity restarts.
        if (a == cache.activityRef.get() && !cache.closed.get()) {
            // The flag is written before processQueue so the queue sees the resumed state.
            cache.paused = false;
            cache.processQueue();
        }
    }

    @Override public final void onActivityStopped(Activity a) {
        if (a == cache.activityRef.get() && !cache.closed.get()) {
            cache.paused = true;
            cache.processQueue();
        }
    }
}
