/*
 * Receives Wi-Fi Direct group info and hands it to the HotspotSession as a kind 1 WifiTask, run
 * through runIfCurrent with the groupId given at construction.
 */
package app.ui;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

public final class GroupInfoCallback2 implements WifiP2pManager.GroupInfoListener {
    public final HotspotSession owner;
    public final int groupId;

    public GroupInfoCallback2(HotspotSession owner, int groupId) {
        this.owner = owner;
        this.groupId = groupId;
    }

    @Override
    public final void onGroupInfoAvailable(WifiP2pGroup group) {
        HotspotSession owner = this.owner;
        int groupId = this.groupId;
        owner.runIfCurrent(groupId, new WifiTask(owner, group, groupId, 1));
    }
}
