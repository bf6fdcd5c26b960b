/*
 * Pairs an arbitrary value with a long timestamp; callers set both fields.
 */
package app.ui;

public final class TimedValue {
    public Object value;
    public long timestamp;
}
