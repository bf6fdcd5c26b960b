/*
 * I/O exception that carries an integer status code to the catch site.
 */
package app.ui;

import java.io.IOException;

public final class StatusException extends IOException {
    public final int code;

    public StatusException(int statusCode) {
        this.code = statusCode;
    }
}
