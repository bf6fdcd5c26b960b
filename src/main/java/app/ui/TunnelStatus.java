/*
 * Captures TunnelService's static connection state and counters, together with the current share
 * session, when constructed. The session strings stay empty and the port 0 unless the tunnel is
 * connected and the share manager has a status. The hotspot fields and peers are filled only when
 * that session's state is active. The client count is read under the session's stateLock.
 */
package app.ui;

import java.util.Collections;
import java.util.Map;

import net.calnorix.geny.TunnelService;

/** Immutable snapshot of the tunnel and sharing state. */
public final class TunnelStatus {
    public final boolean connected = "connected".equals(TunnelService.connectionState);
    public final boolean error = "error".equals(TunnelService.connectionState);
    public final boolean stopping = "stopping".equals(TunnelService.connectionState);
    public final boolean waiting = "waiting".equals(TunnelService.connectionState);
    /**
     * Active covers every state except error and disconnected, so it includes waiting and
     * stopping.
     */
    public final boolean active = !error && !"disconnected".equals(TunnelService.connectionState);
    public final boolean ready = TunnelService.testRunning;
    public final long rxBytes = TunnelService.tunnelRxTotal;
    public final long txBytes = TunnelService.tunnelTxTotal;
    public final String state;
    public final String name;
    public final String uuid;
    public final String token;
    public final String address;
    public final String protocol;
    public final String username;
    public final boolean hasSession;
    public final long sentTotal;
    public final long receivedTotal;
    public final String hotspotSsid;
    public final String hotspotStatus;
    public final Map peers;
    public final int clientCount;
    public final int tunnelType;

    public TunnelStatus() {
        HotspotSession current = TunnelService.shareManager;
        // Field initializers run before this body, so connected is already set when it is read
        // here.
        ShareStatus session = connected && current != null ? current.status : null;
        hasSession = session != null;
        protocol = session == null ? "" : session.mode;
        state = session == null ? "" : session.state;
        username = session == null ? "" : session.reason;
        address = session == null ? "" : session.ssid;
        uuid = session == null ? "" : session.password;
        token = session == null ? "" : session.gatewayIp;
        // interfaceSummary is read from the share manager itself, not from its status object.
        name = session == null ? "" : current.interfaceSummary;
        tunnelType = session == null ? 0 : session.port;
        int count;
        if (session == null) {
            count = 0;
        } else {
            // peerCount is added only when peerStats is non-empty. For example, 2 active proxy
            // addresses plus 3 peers with stats give a count of 5.
            synchronized (current.stateLock) {
                ProxyServer clients = current.proxyServer;
                count = (clients == null ? 0 : clients.countActiveAddresses())
                        + (current.peerStats.isEmpty() ? 0 : current.peerCount);
            }
        }
        clientCount = count;
        boolean sharing = session != null && "active".equals(session.state);
        hotspotSsid = sharing
                ? current.shareUrl : "";
        hotspotStatus = sharing
                ? current.shareState : "off";
        peers = sharing ? current.peerStats : Collections.EMPTY_MAP;
        // Unlike the session fields above, these totals include the share manager's counters
        // whenever one exists, whether the tunnel is connected or not.
        sentTotal = TunnelService.sharedRxTotal
                + (current == null ? 0L : current.getTotalRx());
        receivedTotal = TunnelService.sharedTxTotal
                + (current != null ? current.getTotalTx() : 0L);
    }
}
