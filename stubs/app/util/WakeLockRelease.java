// Stand-in for Media3's WakeLockManager (library not served; readable name in the first commit): only the members callers use.
package app.util;

import app.compat.ValueBox;

public final class WakeLockRelease {
    public final ValueBox holder = new ValueBox();
}
