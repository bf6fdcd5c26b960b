/*
 * Checked exception carrying an error code and an HTTP status. Its message is the code's name plus
 * the status when positive. For example, code 2 with 404 gives "http 404", and code 3 with 0 gives
 * "unsupported".
 */
package app.ui;

/**
 * A failed catalogue request. code: 0 network, 1 timeout, 2 HTTP status (see httpStatus),
 * 3 bad or unreadable answer, 4 peer refused, 5 cancelled.
 */
public final class ApiException extends Exception {
    public final int code;
    public final int httpStatus;

    public ApiException(int code, int httpStatus) {
        super(CatalogStore.errorName(code) + (httpStatus > 0 ? " " + httpStatus : ""));
        this.code = code;
        this.httpStatus = httpStatus;
    }
}
