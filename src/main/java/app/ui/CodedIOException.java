package app.ui;

import java.io.IOException;

/**
 * IOException that carries two numeric codes alongside its message.
 */
public final class CodedIOException extends IOException {
    /**
     * Both codes are fixed at construction and travel with the message.
     */
    public final int code;
    public final int subCode;

    public CodedIOException(int code, int subCode, String message) {
        super(message);
        this.code = code;
        this.subCode = subCode;
    }
}
