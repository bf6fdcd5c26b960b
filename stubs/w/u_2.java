// Stand-in for Media3's HttpDataSource.InvalidResponseCodeException (minified w.u_2; library
// not served): g = HTTP response code, with the response headers.
package w;

import java.io.IOException;
import java.util.Map;

public final class u_2 extends s_2 {
    public final int g;
    public final Map headers;

    public u_2(int responseCode, IOException cause, Map headers) {
        super(2004, 1, "Response code: " + responseCode);
        if (cause != null) initCause(cause);
        this.g = responseCode;
        this.headers = headers;
    }
}
