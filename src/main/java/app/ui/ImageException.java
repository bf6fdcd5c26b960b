/*
 * IOException for a failed image load. It carries a status code, the image URL and a detail
 * string, and its message is "Image " followed by the URL.
 */
package app.ui;

import java.io.IOException;

public final class ImageException extends IOException {
    public final String url;
    public final String detail;
    public final int status;

    public ImageException(int status, String url, String detail) {
        super("Image ".concat(url));
        this.url = url;
        this.status = status;
        this.detail = detail;
    }
}
