/*
 * Immutable value with a host object, a port number and a kind tag.
 */
package util;

/** Host and port parsed from a request target by ProxyServer.parseHostPort (kind 8). */
public final class HostPort {
    public final Object host;
    public final int port;
    public final int kind;

    public HostPort(Object host, int port, int kind) {
        this.host = host;
        this.port = port;
        this.kind = kind;
    }
}
