/*
 * Holds the state of one connection: the original socket and its address, a secure flag, a timeout
 * and an optional second socket. It also keeps volatile flags and an activity timestamp that
 * several threads can read and write.
 */
package app.ui;

import java.io.BufferedInputStream;
import java.net.InetAddress;
import java.net.Socket;

public final class SocketConnection {
    public final Socket socket;
    public final InetAddress address;
    public final boolean secure;
    public volatile Socket activeSocket;
    public BufferedInputStream input;
    public BufferedInputStream output;
    public volatile boolean closed;
    public volatile boolean connected;
    public volatile boolean running;
    /**
     * Starts at construction time on System.nanoTime's clock, which is only meaningful for
     * measuring elapsed time.
     */
    public volatile long lastActivity = System.nanoTime();
    public boolean stopped;
    public volatile long timeout;

    public SocketConnection(Socket socket, InetAddress address, boolean secure, long timeout) {
        this.socket = socket;
        this.address = address;
        this.secure = secure;
        this.timeout = timeout;
    }

    // Marks the connection closed and closes both sockets.
    public final void close() {
        // closed is set before either socket is closed.
        closed = true;
        ProxyServer.closeQuietly(socket);
        ProxyServer.closeQuietly(activeSocket);
    }
}
