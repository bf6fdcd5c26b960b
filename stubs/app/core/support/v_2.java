// Stand-in for a Media3 internal (minified app.core.support.v_2; library not served; unidentified): only the
// members callers use.
package app.core.support;

import java.util.concurrent.atomic.AtomicReference;

public final class v_2 {
    public final AtomicReference<Object> I = new AtomicReference<>();
    public Object C;

    public Object y(app.compat.a1_2 request, Object current, int flags) {
        return current;
    }
}
