// Stand-in for Media3's an analytics listener event (library not served; readable name in the first commit): only the members callers use.
package app.compat;

public final class EventAction {
    public final z.a_2 eventTime;
    public final Object value;
    public final int kind;

    public EventAction(z.a_2 eventTime, Object value, int kind) {
        this.eventTime = eventTime;
        this.value = value;
        this.kind = kind;
    }
}
