// Stand-in for Media3's NetworkTypeObserver's connectivity receiver (library not served; readable name in the first commit): only the members callers use.
package app.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CodePointFilter extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public CodePointFilter(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /** A device part: connectivity broadcasts are not turned into network-type updates. */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
