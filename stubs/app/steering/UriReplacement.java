// Stand-in for Media3's HLS steering URI replacement (library not served; readable name in the first commit): only the members callers use.
package app.steering;

import com.google.common.collect.ImmutableMap;

public final class UriReplacement {
    public String host;
    public ImmutableMap perVariantUris = ImmutableMap.of();
}
