/*
 * A bare IOException subclass, adding no fields or constructors.
 */
package app.ui;

import java.io.IOException;

public final class HotspotException extends IOException { }
