/*
 * Checked exception that carries an integer error code, also placed in its message, and a
 * recoverable flag set by the caller.
 */
package app.compat;

public final class AudioWriteException
        extends Exception
{
    public final boolean recoverable;
    public final int errorCode;

    public AudioWriteException(int errorCode, boolean recoverable) {
        super("AudioOutput write failed: " + errorCode);
        this.recoverable = recoverable;
        this.errorCode = errorCode;
    }
}
