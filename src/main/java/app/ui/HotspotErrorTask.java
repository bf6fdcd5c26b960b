/*
 * Reports a local-only hotspot failure to the owning HotspotSession and turns the platform error
 * code into a reason string.
 */
package app.ui;

import android.net.wifi.WifiManager;

public final class HotspotErrorTask implements Runnable {
    public final LocalHotspotCallback owner;
    public final int requestId, errorCode;

    public HotspotErrorTask(LocalHotspotCallback callback, int id, int code) {
        owner = callback; requestId = id; errorCode = code;
    }

    @Override public void run() {
        final HotspotSession manager = owner.owner;
        // Ignores errors from an earlier request or from a stopped session.
        if (requestId != manager.sessionId || manager.stopped) return;
        try {
            owner.owner.fail(errorCode == WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE
                    ? "incompatible" : errorCode == WifiManager.LocalOnlyHotspotCallback
                    .ERROR_TETHERING_DISALLOWED ? "unsupported" : "hotspot_failed");
        } catch (final Throwable ignored) {
            // If reporting fails, retries once with the generic reason unless the session has
            // stopped in the meantime.
            if (!manager.stopped) try { manager.fail("hotspot_failed"); } catch (final Throwable ignoredAgain) { }
        }
    }
}
