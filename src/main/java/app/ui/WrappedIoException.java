/*
 * IOException that only wraps another throwable as its cause.
 */
package app.ui;

import java.io.IOException;

public final class WrappedIoException extends IOException {
    public WrappedIoException(Throwable cause) {
        super(cause);
    }
}
