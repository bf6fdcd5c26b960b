/*
 * A Runnable that hands its server socket to the owner's acceptLoop, meant to run that loop on
 * whatever thread executes it. The kind picks the flag passed along.
 */
package app.ui;

import java.net.ServerSocket;

public final class SocketCloser implements Runnable {
    public final int kind;
    public final ProxyServer owner;
    public final ServerSocket socket;

    public SocketCloser(ProxyServer owner, ServerSocket socket, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.socket = socket;
    }

    @Override
    public final void run() {
        // Kind 0 passes true; every other kind passes false.
        switch (kind) {
            case 0: {
                ServerSocket listener = socket;
                owner.acceptLoop(listener, true);
                return;
            }
            default: {
                ServerSocket listener = socket;
                owner.acceptLoop(listener, false);
                return;
            }
        }
    }
}
