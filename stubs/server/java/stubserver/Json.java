// Part of the server stand-in: JSON helpers for keys whose case differs between the app's calls.
package stubserver;

import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Json {
    private Json() {
    }

    /** The value under a key matched case-insensitively, or null. */
    public static Object get(JSONObject o, String key) {
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase(key)) {
                return o.isNull(k) ? null : o.opt(k);
            }
        }
        return null;
    }

    public static String str(JSONObject o, String key) {
        Object v = get(o, key);
        return v == null ? "" : v.toString();
    }

    public static int integer(JSONObject o, String key, int fallback) {
        Object v = get(o, key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        try {
            return v == null ? fallback : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static JSONArray array(JSONObject o, String key) {
        Object v = get(o, key);
        return v instanceof JSONArray ? (JSONArray) v : new JSONArray();
    }
}
