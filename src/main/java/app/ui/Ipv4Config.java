/*
 * Holds a labelled IPv4 address with a prefix length. A null label becomes "".
 */
package app.ui;

import java.net.Inet4Address;

public final class Ipv4Config {
  public final String label;
  public final Inet4Address address;
  public final int prefixLength;

  public Ipv4Config(String label, Inet4Address address, int prefixLength) {
    this.label = label == null ? "" : label;
    this.address = address;
    // Un préfixe hors de 8..30 retombe sur /24.
    this.prefixLength = prefixLength < 8 || prefixLength > 30 ? 24 : prefixLength;
  }
}
