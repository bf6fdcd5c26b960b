/*
 * Single-method callback that receives a parsed JSONObject.
 */
package app.ui;

import org.json.JSONObject;

public interface JsonCallback {
    void onJson(JSONObject json);
}
