// Stand-in for Media3's DataSpec (minified w.l_2; library not served): a = uri, b = http method
// (1 GET), c = body, d = request headers, e = position, f = length (-1 unbounded).
package w;

import android.net.Uri;

import java.util.Map;

public final class l_2 {
    public final Uri a;
    public final int b;
    public final byte[] c;
    public final Map d;
    public final long e;
    public final long f;

    /**
     * Copies with no checks, while Media3 rejects a negative position and a length that is neither
     * positive nor -1.
     */
    public l_2(k_2 builder) {
        a = builder.a;
        b = builder.b;
        c = builder.c;
        d = builder.d;
        e = builder.e;
        f = builder.f;
    }

    /** A builder holding this spec's values. */
    public final k_2 a() {
        k_2 builder = new k_2();
        builder.a = a;
        builder.b = b;
        builder.c = c;
        builder.d = d;
        builder.e = e;
        builder.f = f;
        return builder;
    }
}
