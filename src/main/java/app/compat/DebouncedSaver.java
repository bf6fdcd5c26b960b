/*
 * Plain holder for a debounced save. The flush in f_2 clears pending while synchronized on this
 * object.
 */
package app.compat;

/**
 * Holds a save task, the executor it runs on and the save currently scheduled (null when none),
 * so that several changes share one delayed write.
 */
public final class DebouncedSaver {
    public final Object executor;
    public final Object task;
    public Object pending;

    public DebouncedSaver(Object executor, Object task) {
        this.executor = executor;
        this.task = task;
    }
}
