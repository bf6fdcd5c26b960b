/*
 * Each method is a single pass-through to a platform call from a newer API level, so the caller
 * must check Build.VERSION.SDK_INT before reaching any of them. The class holds no state and
 * cannot be instantiated.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.net.wifi.p2p.WifiP2pConfig;

/**
 * API-level helpers kept apart so that the calling classes load on older releases: the typed
 * foreground start (API 34), metered VPN (API 29) and the P2P group config builder (API 29).
 */
public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    /**
     * Same notification id (77) as the pre-34 path; a VPN service runs as "systemExempted".
     */
    public static void startForeground(Service service, Notification notification) {
        // Uses the three-argument startForeground, which takes a foreground service type.
        service.startForeground(77, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }

    public static void setMetered(VpnService.Builder builder, boolean metered) {
        // Tells the system whether the VPN's traffic counts as metered. As a builder setting, it
        // takes effect only when the builder establishes the interface.
        builder.setMetered(metered);
    }

    /**
     * Called before the API-29 builder is used; the platform needs nothing prepared.
     */
    public static void prepare() {
    }

    public static WifiP2pConfig.Builder newConfigBuilder() {
        // Returns a new, unconfigured builder on every call.
        return new WifiP2pConfig.Builder();
    }
}
