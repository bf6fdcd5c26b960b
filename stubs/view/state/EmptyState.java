// Stand-in for AndroidX customview AbsSavedState's EMPTY_STATE subclass (library not served).
package view.state;

public final class EmptyState extends BaseSavedState {
    public EmptyState() {
        super();
    }
}
