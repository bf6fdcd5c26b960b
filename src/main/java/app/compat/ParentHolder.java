/*
 * Immutable holder for one OutputSink, stored at construction as parent.
 */
package app.compat;

public final class ParentHolder {
    public final OutputSink parent;
    public ParentHolder(OutputSink parent) {
        this.parent = parent;
    }
}
