/*
 * Runs one hotspot-session step chosen by mode, reading and changing the shared HotspotSession.
 * Mode 0 repairs or refreshes according to role and status, mode 2 reacts to losing the P2P
 * channel, and every other mode, including 1, starts the hotspot. Mode 0 ends by comparing the
 * peer-store version with the session's last sync and publishing state when they differ.
 */
package app.ui;

import android.net.wifi.p2p.WifiP2pManager;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/** Hotspot session steps: refresh the current state, handle a lost P2P channel, or start the hotspot. */
public final class HotspotStateTask implements ThrowingRunnable {

    public final int mode;

    public final HotspotSession wifi;

    public HotspotStateTask(HotspotSession owner, int mode) {
        super();
        this.mode = mode;
        this.wifi = owner;
    }

    @Override
	public void run() throws SocketException {
        switch (mode) {
            case 0: {
                final HotspotSession wf = wifi;
                final ShareStatus st = wf.status;
                // The "phone" role only re-selects the upstream and skips the status-based
                // branches.
                if ("phone".equals(wf.role)) {
                    wf.selectUpstream();
                } else if ("error".equals(st.state)) {
                    // An error is retried only once its cause has cleared: Wi-Fi back on restarts
                    // P2P, and location back on restarts the hotspot. Other reasons stay in error.
                    if ("wifi_off".equals(st.reason) && HotspotSession.isWifiEnabled(wf.context)) {
                        wf.startP2p();
                    } else if ("location_off".equals(st.reason) && HotspotSession.isLocationEnabled(wf.context)) {
                        wf.startHotspot();
                    }
                } else if ("active".equals(st.state) && "lohs".equals(st.mode)) {
                    final ArrayList<Ipv4Config> addrs = HotspotSession.listIpv4Interfaces();
                    final HashSet<String> blocked = wf.getActiveInterfaces();
                    // The active interfaces are excluded and the current interface name is passed
                    // along. When no address qualifies, the proxy is not restarted.
                    final Ipv4Config sel = HotspotSession.selectAddress(addrs, blocked, Collections.emptySet(), wf.hotspotInterfaceName);
                    if (sel != null) {
                        wf.hotspotInterfaceName = sel.label;
                        wf.startProxy("lohs", sel);
                    }
                } else if ("active".equals(st.state)) {
                    // The session id is read before the asynchronous request and handed to the
                    // callback with it.
                    final int myGen = wf.sessionId;
                    final WifiP2pManager.Channel channel = wf.p2pChannel;
                    if (channel != null) {
                        wf.p2pManager.requestConnectionInfo(channel, new ConnectionInfoCallback(wf, myGen));
                    }
                }
                long token;
                // The store version is read under the guest lock, so it is not read while the peer
                // store changes it.
                synchronized (WireGuardPeers.guestLock) {
                    token = WireGuardPeers.storeVersion;
                }
                if (token != wf.lastSyncTime) {
                    wf.publishState();
                }
                return;
            }
            case 2: {
                final HotspotSession wf2 = wifi;
                // The lost channel is cleared first so no later step reuses it.
                wf2.p2pChannel = null;
                wf2.p2pGroupActive = false;
                // Disabled Wi-Fi takes priority. A loss during "starting" is retried, and any
                // other loss ends the session as stopped.
                if (!HotspotSession.isWifiEnabled(wf2.context)) {
                    wf2.fail("wifi_off");
                } else if ("starting".equals(wf2.status.state)) {
                    wf2.retryLater();
                } else {
                    wf2.fail("hotspot_stopped");
                }
                return;
            }
            default: {
                wifi.startHotspot();
                return;
            }
        }
    }
}
