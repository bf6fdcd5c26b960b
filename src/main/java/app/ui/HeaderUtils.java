/*
 * Copies a raw map into a new insertion-ordered String map, converting keys and values with
 * String.valueOf. A null input gives an empty map, never null, and two keys with the same text
 * keep the later value.
 */
package app.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/** Request headers of a resolved stream, as the map the player's data source sends. */
public final class HeaderUtils {
    /** Keeps the order; entries with a null name or value are left out. */
    public static Map<String, String> toMap(Map headers) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (headers != null) {
            for (Object item : headers.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (entry.getKey() != null && entry.getValue() != null) {
                    map.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        }
        return map;
    }
}
