/*
 * Forwards Wi-Fi P2P connection info to the hotspot session, wrapping it in a DispatchingCallback
 * with mode 12 and passing it with the slot captured at creation to runIfCurrent.
 */
package app.ui;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import app.core.support.DispatchingCallback;

public final class ConnectionInfoCallback implements WifiP2pManager.ConnectionInfoListener {
    public final HotspotSession owner;
    public final int slot;

    public ConnectionInfoCallback(HotspotSession owner, int slot) {
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public final void onConnectionInfoAvailable(WifiP2pInfo info) {
        owner.runIfCurrent(slot, new DispatchingCallback(owner, info, 12));
    }
}
