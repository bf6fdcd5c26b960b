// Stand-in for Media3's DataSpec.Builder (minified w.k_2; library not served).
package w;

import android.net.Uri;

import java.util.Collections;
import java.util.Map;

public final class k_2 {
    public Uri a;
    public int b = 1;
    public byte[] c;
    public Map d = Collections.EMPTY_MAP;
    public long e;
    public long f = -1L;

    /** Builds the spec. */
    public final l_2 a() {
        // Unlike Media3's build, this builds even when no uri is set.
        return new l_2(this);
    }
}
