/*
 * A distinct IOException subtype with no message or extra state.
 */
package app.ui;

import java.io.IOException;

public final class NetworkIoException extends IOException {}
