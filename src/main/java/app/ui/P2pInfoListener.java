package app.ui;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

// Hands the connection info to a group info task, run only while the request is still current.
public final class P2pInfoListener implements WifiP2pManager.ConnectionInfoListener {
  public final HotspotSession service;
  public final WifiP2pManager.Channel channel;
  public final int requestId;
  public final int delay;

  public P2pInfoListener(int requestId, int delay, WifiP2pManager.Channel channel, HotspotSession service) {
    this.service = service;
    this.requestId = requestId;
    this.channel = channel;
    this.delay = delay;
  }

  @Override
  public final void onConnectionInfoAvailable(WifiP2pInfo info) {
    this.service.runIfCurrent(this.requestId, new GroupInfoTask(this.service, info, this.channel, this.requestId, this.delay, 0));
  }
}
