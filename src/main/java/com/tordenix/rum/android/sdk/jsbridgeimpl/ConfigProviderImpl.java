/*
 * Handles the page's messages: a config request is only logged with the view's identity, and an
 * event is turned into an attribute map and handed to OtelManager.
 */
package com.tordenix.rum.android.sdk.jsbridgeimpl;

import com.tordenix.rum.android.sdk.jsbridge.ConfigProvider;
import com.tordenix.rum.android.sdk.jsbridge.ConfigStore;
import com.tordenix.rum.android.sdk.jsbridge.TaskExecutor;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OtelManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A page event is a JSON object of attributes; it is sent as an event named by its event_type. */
public class ConfigProviderImpl implements ConfigProvider {
    public static final String TAG = "ConfigProviderImpl";
    public final ConfigStore store;
    public final TaskExecutor executor;
    public final String identity;

    public ConfigProviderImpl(ConfigStore store, TaskExecutor executor, String identity) {
        this.store = store;
        this.executor = executor;
        this.identity = identity;
    }

    @Override
    public void processCallback(String callbackId) {
        Logger.debug(TAG, "config requested by %s, callback %s", identity, callbackId);
    }

    @Override
    public void processEvent(String data) {
        try {
            // Malformed text, or JSON that is not an object, throws JSONException, handled below.
            JSONObject event = new JSONObject(data);
            Map<String, Object> attributes = new HashMap<>();
            // Each top-level key is copied as it is; nested objects and arrays stay JSON values.
            for (Iterator<String> keys = event.keys(); keys.hasNext(); ) {
                String key = keys.next();
                attributes.put(key, event.get(key));
            }
            // event_type names the event and also stays in the attributes; e.g.
            // {"event_type":"click","x":3} gives an event "click" with both keys, and without the
            // key the name is "webview".
            OtelManager.createEventWithAttributes(event.optString("event_type", "webview"), attributes);
        } catch (JSONException e) {
            Logger.error(TAG, "page event is not a JSON object: %s", e.getMessage());
        }
    }
}
