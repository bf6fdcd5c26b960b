/*
 * An IOException subtype used when a socket's peer address is refused.
 */
package app.ui;

import java.io.IOException;

public final class PeerRefusedException extends IOException {
  public PeerRefusedException(String message) {
    super(message);
  }
}
