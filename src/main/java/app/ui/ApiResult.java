/*
 * Holds one API reply: the JSON response, its etag value and an activation-error flag.
 */
package app.ui;

import org.json.JSONObject;

public final class ApiResult {
    public final JSONObject response;
    public final boolean activationError;
    public final long etag;

    public ApiResult(JSONObject value, long resultEtag, boolean error) {
        response = value; activationError = error; etag = resultEtag;
    }
}
