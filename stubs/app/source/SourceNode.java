// Stand-in for Media3's a media source that takes track updates (library not served; readable name in the first commit): only the members callers use.
package app.source;

import app.track.TrackUpdate;

public interface SourceNode {
    void onTrackUpdate(TrackUpdate update);
}
