/*
 * Marks stream failures with their own IOException type; it adds no fields or constructors.
 */
package app.ui;

import java.io.IOException;

public final class StreamFailureException extends IOException {
}
