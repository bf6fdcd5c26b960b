/*
 * Single-method contract: transform maps one PeerConfig to a resulting PeerConfig.
 */
package app.ui;

/**
 * Mutation
 *
 */
public interface Transformer {

  PeerConfig transform(PeerConfig src);

}
