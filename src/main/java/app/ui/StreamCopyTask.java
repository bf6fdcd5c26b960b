/*
 * Copies from a connection's input to an output stream on whatever thread runs it. In chunked mode
 * it uses the writer's copyChunked; otherwise it uses the static copyBytes with the offset and the
 * writer's uploadBytes. An IOException or RuntimeException closes the connection, while a normal
 * return leaves it open.
 */
package app.ui;

import java.io.IOException;
import java.io.OutputStream;

/** Recopie le flux d'entrée d'une connexion vers une sortie ; la connexion
 *  est fermée en cas d'erreur. */
public final class StreamCopyTask implements Runnable {
    public final ProxyServer writer;
    public final SocketConnection item;
    public final boolean copyMode;
    public final OutputStream output;
    public final long offset;

    public StreamCopyTask(ProxyServer writer, boolean chunked, SocketConnection item,
                   OutputStream slot3, long slot4) {
        this.writer = writer;
        this.copyMode = chunked;
        this.item = item;
        this.output = slot3;
        this.offset = slot4;
    }

    @Override
    public void run() {
        try {
            if (copyMode) {
                writer.copyChunked(item.input, output);
            } else {
                ProxyServer.copyBytes(item.input, output, offset, writer.uploadBytes);
            }
        } catch (IOException | RuntimeException ignored) {
            item.close();
        }
    }
}
