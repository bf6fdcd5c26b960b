/*
 * Plain data holder with no behaviour; callers set and read its public fields directly.
 */
package app.ui;

import org.json.JSONObject;

public final class ResponseData {

    public int type;
    public int count;
    public long timestamp;
    public String url;
    public JSONObject payload;
}
