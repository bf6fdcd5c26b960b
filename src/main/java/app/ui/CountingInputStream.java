/*
 * Wraps a session's socket input so that each read returning data writes System.nanoTime into the
 * session's lastActivity. Everything else passes through FilterInputStream unchanged, and
 * read(byte[]) reaches the three-argument override through FilterInputStream.
 */
package app.ui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Socket input of one proxy session: every read that returns data stamps the session's
 * lastActivity, which the proxy's idle sweep (ServerStartTask kind 22) compares with its timeout.
 */
public final class CountingInputStream extends FilterInputStream {
    public final ProxyServer server;
    public final SocketConnection session;

    public CountingInputStream(ProxyServer server, InputStream in, SocketConnection session) {
        super(in);
        this.server = server;
        this.session = session;
    }

    @Override
    public int read() throws IOException {
        int value = super.read();
        if (value >= 0) {
            session.lastActivity = System.nanoTime();
        }
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = super.read(buffer, offset, length);
        // A count of -1 at end of stream, or 0 for an empty request, is not activity, so neither
        // stamps the time.
        if (count > 0) {
            session.lastActivity = System.nanoTime();
        }
        return count;
    }
}
