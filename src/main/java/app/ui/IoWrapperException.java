/*
 * An IOException that carries only a cause and no message of its own.
 */
package app.ui;

import java.io.IOException;

public final class IoWrapperException extends IOException {
    public IoWrapperException(Throwable cause) {
        super(cause);
    }
}
