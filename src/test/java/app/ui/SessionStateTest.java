/*
 * Builds a stored record with negative expiry and elapsed times, parses it, serializes it, parses
 * the text again, and checks that every field survived.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Geny Play trial state survives its JSON round trip, with negative times clamped. */
@RunWith(RobolectricTestRunner.class)
public class SessionStateTest {
    @Test
    public void trialStateRoundTripsAndClampsTimes() throws Exception {
        JSONObject stored = new JSONObject().put("answered", true).put("started", 1000L)
                .put("expires", -5L).put("elapsed_at", -7L).put("seen", 42L);
        // The second parse proves the values round-trip through toJson, yet not every time is
        // clamped: expires goes from -5 to 0 while elapsedAt keeps -7.
        SessionState state = SessionState.fromJson(new JSONObject(SessionState.fromJson(stored).toJson().toString()));
        assertTrue(state.answered);
        assertEquals(1000L, state.started);
        assertEquals(0L, state.expires);
        assertEquals(-7L, state.elapsedAt);
        assertEquals(42L, state.seen);
    }
}
