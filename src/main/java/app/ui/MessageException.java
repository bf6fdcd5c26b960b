/*
 * IOException whose message is also kept in the final detail field.
 */
package app.ui;

import java.io.IOException;

public final class MessageException extends IOException {
  public final String detail;

  public MessageException(String message) {
    super(message);
    this.detail = message;
  }
}
