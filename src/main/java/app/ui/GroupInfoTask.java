/*
 * Carries out two steps of bringing up a Wi-Fi Direct group for a HotspotSession. P2pInfoListener
 * runs mode 0 with the connection info, which requests group details and hands them to a
 * GroupInfoCallback. The other mode takes a group, stores its interface, network name and
 * passphrase on the session, and starts the proxy once a matching IPv4 interface is found. The
 * info and channel fields hold different types per mode and are cast inside run.
 */
package app.ui;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Parcelable;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;

// Mode 0 requests the group info for a formed group; any other mode starts the proxy on the
// group owner's interface or retries.
public final class GroupInfoTask implements ThrowingRunnable {
  public final int mode;
  public final HotspotSession service;
  public final Parcelable info;
  /**
   * Holds a WifiP2pManager.Channel in mode 0 and the owner's Inet4Address (possibly null) in the
   * other mode.
   */
  public final Object channel;
  public final int groupId;
  public final int attempt;

  public GroupInfoTask(HotspotSession service, Parcelable info, Object channel, int groupId, int attempt, int mode) {
    this.mode = mode;
    this.service = service;
    this.info = info;
    this.channel = channel;
    this.groupId = groupId;
    this.attempt = attempt;
  }

  @Override
  public final void run() throws SocketException {
    switch (this.mode) {
      case 0: {
        Inet4Address groupOwner = null;
        WifiP2pInfo connectionInfo = (WifiP2pInfo) this.info;
        WifiP2pManager.Channel p2pChannel = (WifiP2pManager.Channel) this.channel;
        // An owner address is kept only when a group has formed, this device owns it and the
        // address is IPv4; otherwise null is passed on.
        if (connectionInfo != null && connectionInfo.groupFormed && connectionInfo.isGroupOwner) {
          InetAddress ownerAddress = connectionInfo.groupOwnerAddress;
          if (ownerAddress instanceof Inet4Address) {
            groupOwner = (Inet4Address) ownerAddress;
          }
        }

        HotspotSession shareManager = this.service;
        WifiP2pManager manager = shareManager.p2pManager;

        GroupInfoCallback callback = new GroupInfoCallback(shareManager, this.groupId, groupOwner, this.attempt);
        manager.requestGroupInfo(p2pChannel, callback);
        return;
      }
      default: {
        WifiP2pGroup group = (WifiP2pGroup) this.info;
        Inet4Address groupOwner = (Inet4Address) this.channel;
        HotspotSession shareManager = this.service;
        Ipv4Config hotspotIface = null;
        if (group != null && group.isGroupOwner()) {
          String iface = group.getInterface();
          shareManager.hotspotInterfaceName = iface;
          // A null or empty name or passphrase leaves the session's earlier value in place.
          if (group.getNetworkName() != null && !group.getNetworkName().isEmpty()) {
            shareManager.p2pSsid = group.getNetworkName();
          }

          if (group.getPassphrase() != null && !group.getPassphrase().isEmpty()) {
            shareManager.p2pPassword = group.getPassphrase();
          }

          hotspotIface = HotspotSession.findInterface(groupOwner, iface);
        }

        if (hotspotIface != null) {
          shareManager.startProxy("geny", hotspotIface);
        } else if (this.groupId < 40) {
          shareManager.postGuarded(this.attempt, 250L, new RetryTask(shareManager, this.attempt, this.groupId, 0));
        } else {
          shareManager.retryLater();
        }
      }
    }
  }
}
