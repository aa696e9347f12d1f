// Stand-in for the outside log-shipping library's log record (the library itself cannot be had).
package com.tordenix.rum.producer;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** One log record: a flat set of fields, sent as one JSON object. */
public class Log {
    public final JSONObject content = new JSONObject();

    /** Adds every field of the object; a later value replaces an earlier one of the same key. */
    public void putContent(JSONObject fields) {
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                content.put(key, fields.opt(key));
            } catch (JSONException ignored) {
                // fields taken from a JSONObject are valid JSON values
            }
        }
    }

    public JSONObject getContent() {
        return content;
    }
}
