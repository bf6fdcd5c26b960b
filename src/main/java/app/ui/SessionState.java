/*
 * Holds a session's timing fields and converts them to and from JSON under snake_case keys.
 * fromJson on null returns a state whose fields are all false or zero.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionState {
    public static SessionState fromJson(JSONObject source) {
        final SessionState state = new SessionState();
        if (source == null) {
            return state;
        }
        state.answered = source.optBoolean("answered");
        // Missing keys read as false or 0. Negative values are clamped to 0 for started, expires,
        // server_now, local_start and seen, while elapsed_at and boot keep their sign.
        state.started = Math.max(0L, source.optLong("started"));
        state.expires = Math.max(0L, source.optLong("expires"));
        state.serverNow = Math.max(0L, source.optLong("server_now"));
        state.elapsedAt = source.optLong("elapsed_at");
        state.boot = source.optLong("boot");
        state.localStart = Math.max(0L, source.optLong("local_start"));
        state.seen = Math.max(0L, source.optLong("seen"));
        return state;
    }

    public final JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("answered", answered)
                    .put("started", started)
                    .put("expires", expires)
                    .put("server_now", serverNow)
                    .put("elapsed_at", elapsedAt)
                    .put("boot", boot)
                    .put("local_start", localStart)
                    .put("seen", seen);
        } catch (JSONException exception) {
            // The keys are non-null literals and the values are booleans and longs, so put is not
            // expected to throw. Any JSONException is wrapped unchecked, so callers do not declare
            // it.
            throw new IllegalStateException(exception);
        }
    }

    public boolean answered;
    public long started;
    public long expires;
    public long serverNow;
    public long elapsedAt;
    public long boot;
    public long localStart;
    public long seen;
}
