package com.tordenix.rum.android.sdk.util;

import com.tordenix.rum.android.sdk.log.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /** Puts the value, logging instead of throwing when JSON refuses it (NaN, infinity). */
    public static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Logger.error("JsonUtils", "put %s error: %s", key, e.getMessage());
        }
    }

    /** Nested maps, collections and arrays become JSON objects and arrays. */
    public static JSONObject toJsonObject(Map<String, Object> map) throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // A null value is written as JSON null. A NaN or infinite number throws here and
            // aborts the whole map.
            object.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
        }
        return object;
    }
}
