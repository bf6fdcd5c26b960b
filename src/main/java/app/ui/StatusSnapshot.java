/*
 * Plain mutable holder for a timestamp, an enabled flag and a retry count.
 */
package app.ui;

public final class StatusSnapshot {
    public long lastUpdatedMs;
    public boolean enabled;
    public int retryCount;
}
