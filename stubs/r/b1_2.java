// Stand-in for Media3's androidx.media3.common.TrackSelectionOverride (minified r.b1_2; library not served): only the members callers use.
package r;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class b1_2 {
    /** mediaTrackGroup */
    public final a1_2 a;
    /** trackIndices */
    public final List<Integer> b;

    public b1_2(a1_2 group, int trackIndex) {
        this.a = group;
        // No range check on trackIndex; Media3 throws IndexOutOfBoundsException for an index
        // outside the group.
        this.b = ImmutableList.of(trackIndex);
    }
}
