/*
 * Value record for one guest tunnel device: every field is final and set once by the constructor.
 * The host id n picks the guest's address inside the share network. withEnabled either keeps the
 * same instance or returns null, so the guest list can drop that guest.
 */
package app.ui;

/**
 * One guest WireGuard device as stored in the "geny_share" preferences: host id n (2..65, address
 * 10.231.0.n), display name, its key pair, the download token, the server endpoint it was last seen
 * through ("" until then) and the creation time in seconds. Immutable: changes build a new
 * instance, which is how WireGuardPeers.updateGuest detects them.
 */
public final class PeerConfig {
    public final int n;
    public final String name;
    public final String privateKey;
    public final String publicKey;
    public final String token;
    public final String endpoint;
    public final long created;

    public PeerConfig(int n, String name, String privateKey, String publicKey, String token, String endpoint, long created) {
        this.n = n;
        this.name = name;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.token = token;
        this.endpoint = endpoint;
        this.created = created;
    }

    /**
     * The stored list holds enabled guests only, so a disabled guest is dropped (null removes it
     * in WireGuardPeers.updateGuest).
     */
    public PeerConfig withEnabled(boolean enabled) {
        return enabled ? this : null;
    }
}
