/*
 * Holds per-owner track-selection flags, a retry counter, an insertion-ordered entry set, and an
 * update time that starts at -1.
 */
package app.ui;

import java.util.LinkedHashSet;

public final class TrackSelectionState {
        public boolean active;
        public boolean ready;
        public boolean enabled;
        public int retryCount;
        public final LinkedHashSet entries = new LinkedHashSet<>();
        public long lastUpdateTime = -1;
        public final HighlightSpec owner;

        public TrackSelectionState(HighlightSpec owner) {
            this.owner = owner;
        }
    }
