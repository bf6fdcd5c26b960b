// Stand-in for Media3's HLS steering manifest (library not served; readable name in the first commit): only the members callers use.
package app.steering;

import com.google.common.collect.ImmutableList;

public final class SteeringManifest {
    public ImmutableList clones = ImmutableList.of();
    public Object steering;
}
