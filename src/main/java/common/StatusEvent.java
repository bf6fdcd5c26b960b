/*
 * A Transformer that replaces a PeerConfig's endpoint and copies every other field into a new
 * instance. A caller can compare the returned reference with the input to tell whether anything
 * changed.
 */
package common;

import app.ui.PeerConfig;
import app.ui.Transformer;

/**
 * Guest update sent when a config is handed out (kind 11): records the server endpoint the guest's
 * config now points at. An unchanged endpoint keeps the same instance, so nothing is saved.
 */
public final class StatusEvent implements Transformer {
    public final int kind;
    public final String endpoint;

    public StatusEvent(int kind, String endpoint) {
        this.kind = kind;
        this.endpoint = endpoint;
    }

    @Override
    public PeerConfig transform(PeerConfig src) {
        // endpoint must be non-null, because equals is called on it. A null src.endpoint simply
        // counts as different and produces a copy.
        if (endpoint.equals(src.endpoint)) {
            return src;
        }
        return new PeerConfig(src.n, src.name, src.privateKey, src.publicKey, src.token, endpoint, src.created);
    }
}
