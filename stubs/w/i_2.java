// Stand-in for Media3's DataSourceException (minified w.i_2; library not served): e = reason
// (PlaybackException error code, e.g. 2006 no permission, 2008 position out of range).
package w;

import java.io.IOException;

public class i_2 extends IOException {
    public final int e;

    public i_2(int reason) {
        this.e = reason;
    }

    public i_2(String message, int reason) {
        super(message);
        this.e = reason;
    }
}
