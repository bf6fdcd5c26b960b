/*
 * Value record of one sharing state: every field is final and set once in the constructor, so any
 * change means a new instance. ssid, password, gatewayIp and port are what a guest needs to join
 * the network and reach the proxy.
 */
package app.ui;

/**
 * Immutable sharing state published by HotspotSession: the mode ("phone", "geny", "p2p", "lohs"),
 * the state ("starting", "waiting_hotspot", "active", "error"), the error reason, the network
 * name and passphrase guests join, and the gateway address and proxy port they use.
 */
public final class ShareStatus {
    public final String mode;
    public final String state;
    public final String reason;
    public final String ssid;
    public final String password;
    public final String gatewayIp;
    public final int port;

    public ShareStatus(String mode, String state, String reason, String ssid, String password, String gatewayIp, int port) {
        this.mode = mode;
        this.state = state;
        this.reason = reason;
        this.ssid = ssid;
        this.password = password;
        this.gatewayIp = gatewayIp;
        this.port = port;
    }
}
