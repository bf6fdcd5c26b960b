package app.ui;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

public final class GroupInfoCallback2 implements WifiP2pManager.GroupInfoListener {
    public final HotspotShareManager owner;
    public final int groupId;

    public GroupInfoCallback2(HotspotShareManager owner, int groupId) {
        this.owner = owner;
        this.groupId = groupId;
    }

    @Override
    public final void onGroupInfoAvailable(WifiP2pGroup group) {
        HotspotShareManager owner = this.owner;
        int groupId = this.groupId;
        // Handed to runIfCurrent under the same groupId as a kind-1 WifiTask. A null group there
        // starts a new one.
        owner.runIfCurrent(groupId, new WifiTask(owner, group, groupId, 1));
    }
}
