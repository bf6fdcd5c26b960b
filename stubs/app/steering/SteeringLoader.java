// Stand-in for Media3's HLS steering manifest loader (library not served; readable name in the first commit): only the members callers use.
package app.steering;

import app.compat.ValueBox;

public final class SteeringLoader {
    public ValueBox controllerHolder;
}
