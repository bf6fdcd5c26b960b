/*
 * Transformer applied to one PeerConfig. Any action other than 1 returns the input unchanged.
 * Action 1 builds a new config that copies every field except the name.
 */
package app.ui;

/**
 * Guest edit sent through WireGuardPeers.updateGuest for the guest with host id peerId. Action 1
 * renames it to the sanitized text; an unchanged name keeps the same instance, so nothing is saved.
 */
public final class ActionTask implements Transformer {
    public final int peerId;
    public final int action;
    public final String text;

    public ActionTask(int peerId, int action, String text) {
        this.peerId = peerId;
        this.action = action;
        this.text = text;
    }

    @Override
    public PeerConfig transform(PeerConfig src) {
        if (action != 1) {
            return src;
        }
        String name = WireGuardPeers.sanitizeName(text, src.n);
        // Because names are compared with equals, an unchanged name returns the very same
        // instance, which lets the caller detect no change by identity.
        return name.equals(src.name) ? src
                : new PeerConfig(src.n, name, src.privateKey, src.publicKey, src.token, src.endpoint, src.created);
    }
}
