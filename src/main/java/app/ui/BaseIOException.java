/*
 * Common IOException base type with no message, extended by PositionException.
 */
package app.ui;

import java.io.IOException;

public class BaseIOException extends IOException {
    public BaseIOException() {
        super();
    }
}
