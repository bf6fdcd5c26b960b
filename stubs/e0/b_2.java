// Stand-in for Media3's DefaultMediaCodecAdapterFactory (minified e0.b_2; library not served): only the members callers use.
package e0;

import android.content.Context;

public final class b_2 {
    public final Context context;
    public final int mode;

    public b_2(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }
}
