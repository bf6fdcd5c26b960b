// Stand-in for Media3's an HLS variant (library not served; readable name in the first commit): only the members callers use.
package app.playlist;

import java.util.HashMap;

public final class VariantEntry {
    public final HashMap<String, Object> pathwayUris = new HashMap<>();
    public r.s_2 format;
}
