package app.compat;

/**
 * Exception that carries the {@code r.s_2} it was raised for.
 */
public final class DecodeException extends Exception {
    public final r.s_2 info;

    /**
     * Both constructors keep info, whether built from a cause or a message.
     */
    public DecodeException(Exception cause, r.s_2 info) {
        super(cause);
        this.info = info;
    }

    public DecodeException(String message, r.s_2 info) {
        super(message);
        this.info = info;
    }
}
