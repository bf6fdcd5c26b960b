/*
 * Matches objects in one of two modes: mode 0 accepts an EditableItem whose position and note
 * equal the stored ones, and mode 1 accepts an IPv4 address sharing the stored address's network
 * prefix.
 */
package app.ui;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.function.Predicate;

/** Mode 0 — элемент с заданной позицией и заметкой; mode 1 — IPv4-адрес в той же подсети /netmask. */
public final class HostMatcher implements Predicate {
  /**
   * number is the item position in mode 0 and the prefix length in mode 1.
   */
  public final int mode, number;
  public final Serializable target;
  public HostMatcher(String target, int number) { super(); mode=0 ; this.number = number; this.target = target; }
  public HostMatcher(Inet4Address matchHost, int netmask) { super(); mode=1;this.target = matchHost; number = netmask; }

  @Override public boolean test(Object x) { switch(mode) {
          case 0: { String target= (String) this.target; EditableItem y=(EditableItem)x; return y.position==number && target.equals(y.note); }
          // Non-IPv4 input fails, and netmask 0 or below accepts any IPv4 address; netmask 24
          // gives mask -1 << 8, comparing the first three octets, while values above 32 are
          // clamped to 32.
          default: { Inet4Address target= (Inet4Address) this.target; InetAddress z=(InetAddress)x; return  z instanceof Inet4Address && (number<=0 || (ProxyServer.ipToInt((Inet4Address)z) & (-1 << (32 -Math.min( number, 32)))) == (ProxyServer.ipToInt(target) & (-1 << (32 -Math.min( number, 32))))); } }}
}
