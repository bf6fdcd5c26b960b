/*
 * Unchecked exception for out-of-range data that carries only a message.
 */
package qr.code;

public final class DataRangeException extends IllegalArgumentException {

    public DataRangeException(String message) {
        super(message);
    }
}
