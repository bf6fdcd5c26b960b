package app.ui;

import java.io.IOException;

/** I/O error that carries a reason message. */
public final class TunnelException extends IOException {
    /**
     * This holds the same text as the exception message.
     */
    public final String reason;

    public TunnelException(String reason) {
        super(reason);
        this.reason = reason;
    }
}
