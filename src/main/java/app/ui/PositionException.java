/*
 * I/O exception that carries a position clamped at zero, so -5 is stored as 0.
 */
package app.ui;

public final class PositionException extends BaseIOException {
    public final int position;

    public PositionException(int position) {
        this.position = Math.max(0, position);
    }
}
