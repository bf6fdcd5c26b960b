/*
 * Forwards local-only hotspot events to the owning HotspotSession's handler. Each event carries
 * requestId so the session can match it to its request.
 */
package app.ui;

import android.net.wifi.WifiManager;

public final class LocalHotspotCallback extends WifiManager.LocalOnlyHotspotCallback {
  public final HotspotSession owner;
  public final int requestId;

  public LocalHotspotCallback(HotspotSession owner, int requestId) {
    this.owner = owner;
    this.requestId = requestId;
  }

  @Override
  public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
    HotspotSession currentOwner = owner;
    // If the session is stopped, or the handler refuses the post, the reservation is closed here
    // so it is not left open.
    if (currentOwner.stopped
        || !currentOwner.handler.post(new u.HotspotStartedTask(this, requestId, reservation, 4)))
      try {
        reservation.close();
      } catch (Throwable ignored) {
        // Best-effort.
      }
  }

  @Override
  public void onFailed(int reason) {
    owner.handler.post(new HotspotErrorTask(this, requestId, reason));
  }

  @Override
  public void onStopped() {
    owner.handler.post(new app.compat.DeferredTask(requestId, 4, this));
  }
}
