/*
 * Reacts to a Wi-Fi P2P channel disconnect by passing the slot captured at creation and a
 * HotspotStateTask in mode 2 to the session's runIfCurrent.
 */
package app.ui;

import android.net.wifi.p2p.WifiP2pManager;

public final class ChannelDisconnectListener implements WifiP2pManager.ChannelListener {
    public final HotspotSession owner;
    public final int slot;

    public ChannelDisconnectListener(HotspotSession owner, int slot) {
        this.owner = owner;
        this.slot = slot;
    }
    @Override
    public final void onChannelDisconnected() {
        owner.runIfCurrent(slot, new HotspotStateTask(owner, 2));
    }
}
