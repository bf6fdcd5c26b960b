/*
 * Holds one announcement parsed from JSON. Missing fields become an empty string, 0 or false
 * instead of throwing.
 */
package app.ui;

import org.json.JSONObject;

public final class Announcement {
    public final String title;
    public final String body;
    public final String url;
    public final long time;
    public final boolean read;
    public Announcement(JSONObject o) {
        o.optString("key"); // read but not stored
        title = o.optString("title");
        body = o.optString("body");
        url = o.optString("url");
        time = o.optLong("at");
        read = o.optBoolean("read");
    }
}
