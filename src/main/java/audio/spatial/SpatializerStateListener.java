/*
 * Runs one callback whenever the platform spatializer reports a change in its enabled or its
 * available state, ignoring the new values.
 */
package audio.spatial;

import android.media.Spatializer;

public final class SpatializerStateListener
    implements Spatializer.OnSpatializerStateChangedListener {

  public final Runnable callback;

  public SpatializerStateListener(Runnable r) {
    this.callback = r;
  }

  @Override
  public void onSpatializerEnabledChanged(Spatializer spatializer, boolean enabled) {
    this.callback.run();
  }

  @Override
  public void onSpatializerAvailableChanged(Spatializer spatializer, boolean available) {
    this.callback.run();
  }
}
