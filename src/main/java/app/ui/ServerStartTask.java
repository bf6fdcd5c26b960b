/*
 * Dispatches on kind over an untyped target, which each case casts to the type it needs; any kind
 * other than 16 or 22 returns at once.
 */
package app.ui;

/**
 * Runnables picked by kind. Kind 16 toggles the catalogue header's "French dub only" chip. Kind 22 is the proxy's idle sweep, started with the listeners: every
 * cleanupIntervalNanos it closes sessions still connecting past their timeout and relaying sessions
 * with no input for idleTimeoutNanos, until the server closes.
 */
public final class ServerStartTask implements Runnable {
    public final int kind;
    public final Object target;

    public ServerStartTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 16: {
                CatalogueHeaderViewHolder holder = (CatalogueHeaderViewHolder) target;
                holder.builder.setLanguageMode(!holder.builder.dubbedOnly);
                return;
            }
            case 22: {
                ProxyServer server = (ProxyServer) target;
                while (!server.closed.get()) {
                    try {
                        // cleanupIntervalNanos is turned into milliseconds for sleep, e.g.
                        // 5,000,000,000 ns gives 5,000 ms; an interrupt ends the sweep.
                        Thread.sleep(server.cleanupIntervalNanos / 1000000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long now = System.nanoTime();
                    for (SocketConnection session : server.sessions) {
                        // Times are compared as differences of nanoTime values, which stay correct
                        // when the counter wraps. A relaying session closes after idleTimeoutNanos
                        // without input, and a connecting one once its timeout deadline has
                        // passed.
                        if (session.connected ? now - session.lastActivity > server.idleTimeoutNanos
                                : now - session.timeout > 0L) {
                            session.close();
                        }
                    }
                }
                return;
            }
            default:
                return;
        }
    }
}
