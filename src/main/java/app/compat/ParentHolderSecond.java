/*
 * Keeps the OutputSink passed at construction in the final parent field.
 */
package app.compat;

public final class ParentHolderSecond {
    public final OutputSink parent;
    public ParentHolderSecond(OutputSink parent, SinkListener listener) {
        this.parent = parent;
    }
}
