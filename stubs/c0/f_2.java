// Stand-in for Media3's DefaultRenderersFactory (minified c0.f_2; library not served): only the members callers use.
package c0;

import android.content.Context;

public final class f_2 {
    /** context */
    public Context f;
    /** codec adapter factory */
    public Object g;
    /** enableDecoderFallback */
    public boolean e;
}
