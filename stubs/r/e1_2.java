// Stand-in for Media3's androidx.media3.common.TrackSelectionParameters (minified r.e1_2; library not served): only the members callers use.
package r;

import java.util.HashMap;
import java.util.HashSet;

public class e1_2 {
    /** overrides, by track group */
    public final HashMap<a1_2, b1_2> v = new HashMap<>();
    /** disabledTrackTypes */
    public final HashSet<Integer> w = new HashSet<>();
    public String preferredTextLanguage;
    public int maxVideoWidth = Integer.MAX_VALUE;
    public int maxVideoHeight = Integer.MAX_VALUE;
    public int maxVideoBitrate = Integer.MAX_VALUE;
}
