/*
 * I/O exception with no fields, which callers can catch by its type.
 */
package app.ui;

import java.io.IOException;

public final class TransferException extends IOException {
}
