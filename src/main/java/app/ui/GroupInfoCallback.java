/*
 * Receives Wi-Fi P2P group info and forwards it as a GroupInfoTask to HotspotSession, together
 * with the address, port and generation captured at creation.
 */
package app.ui;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import java.net.Inet4Address;

public final class GroupInfoCallback implements WifiP2pManager.GroupInfoListener {
    public final HotspotSession owner;
    public final int groupId;
    public final Inet4Address address;
    public final int port;

    public GroupInfoCallback(HotspotSession owner, int gen, Inet4Address addr, int port) {
        this.owner = owner;
        this.groupId = gen;
        this.address = addr;
        this.port = port;
    }

    @Override
    public final void onGroupInfoAvailable(WifiP2pGroup info) {
        // The generation captured at creation goes to runIfCurrent, which decides whether the task
        // still applies.
        owner.runIfCurrent(groupId, new GroupInfoTask(owner, info, address, port, groupId, 1));
    }
}
