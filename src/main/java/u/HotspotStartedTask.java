/*
 * Moves the hotspot start from the callback to the handler thread. It carries the callback, the
 * request id and the reservation. run wraps them in a WifiTask, which gets the same id and kind.
 * It then asks the callback's owner session to run that task only if requestId still matches its
 * current request.
 */
package u;

import android.net.wifi.WifiManager;

import app.ui.LocalHotspotCallback;
import app.ui.WifiTask;

/**
 * Posted to the share handler when a local-only hotspot starts (kind 4): hands the reservation to
 * WifiTask for the same request, which runs only while that request's session is current.
 */
public final class HotspotStartedTask implements Runnable {
    public final LocalHotspotCallback callback;
    public final int requestId;
    public final WifiManager.LocalOnlyHotspotReservation reservation;
    public final int kind;

    public HotspotStartedTask(LocalHotspotCallback callback, int requestId, WifiManager.LocalOnlyHotspotReservation reservation, int kind) {
        this.callback = callback;
        this.requestId = requestId;
        this.reservation = reservation;
        this.kind = kind;
    }

    @Override
    public void run() {
        callback.owner.runIfCurrent(requestId, new WifiTask(callback, reservation, requestId, kind));
    }
}
