// Stand-in for Media3's PlayerView's SurfaceSyncGroupCompatV34 (library not served; readable name in the first commit): only the members callers use.
package app.compat;

import android.window.SurfaceSyncGroup;

public final class SyncGroupFactory {
    public static SurfaceSyncGroup create() {
        return new SurfaceSyncGroup("exo-sync-b-334901521");
    }
}
