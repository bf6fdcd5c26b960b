package app.ui;

import java.net.SocketException;

/** Task that may throw a SocketException. */
public interface ThrowingRunnable {
    /**
     * Callers must catch or propagate the SocketException.
     */
    void run() throws SocketException;
}
