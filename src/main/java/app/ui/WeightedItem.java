package app.ui;

/** Pairs a {@link TrackSelectionState} with a weight. */
public final class WeightedItem {

    public final TrackSelectionState node;
    /**
     * Stored as given. No range is checked here.
     */
    public final double weight;

    public WeightedItem(
            final TrackSelectionState node,
            final double weight) {
        this.node = node;
        this.weight = weight;
    }
}
