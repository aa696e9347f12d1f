/*
 * Each report is built as an insertion-ordered attribute map. The map starts with a timestamp and
 * an event_type of "exception", "log" or "custom", and goes to
 * OtelManager.createEventWithAttributes. The report's name or type becomes the event name.
 * App-defined exceptions and exceptions from another runtime share one builder and differ only in
 * exception.type: "custom" or "crash".
 */
package com.tordenix.rum.capture.custom;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.time.TimeUtils;
import com.tordenix.rum.android.sdk.util.JsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The app's own reports: exceptions, logs and events, each sent as one event. Extra attributes
 * travel as one JSON string, so they cannot overwrite the common attributes.
 */
public class CustomSetting {
    public static final String TAG = "CustomSetting";

    public static void reportCustomException(String name, String reason, String info) {
        // The arguments land in order: name becomes exception.name, reason becomes
        // exception.message and info becomes exception.stack.
        reportException("custom", name, reason, info);
    }

    /** An exception the app caught itself from another runtime (e.g. Dart), not a custom one. */
    public static void reportException(String infoType, String infoName, String attrs) {
        // The arguments shift by one. infoType becomes the exception name and the event name,
        // infoName becomes the message, and attrs becomes the stack.
        reportException("crash", infoType, infoName, attrs);
    }

    public static void reportException(String type, String name, String message, String stack) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("timestamp", TimeUtils.now());
        attributes.put("event_type", "exception");
        attributes.put("exception.type", type);
        attributes.put("exception.name", name);
        attributes.put("exception.message", message);
        attributes.put("exception.stack", stack);
        // The exception's name doubles as the event name.
        OtelManager.createEventWithAttributes(name, attributes);
    }

    public static void reportCustomLog(String name, String level, String tags, String content, Map<String, Object> attrs) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("timestamp", TimeUtils.now());
        attributes.put("event_type", "log");
        attributes.put("log.name", name);
        attributes.put("log.level", level);
        attributes.put("log.tags", tags);
        attributes.put("log.content", content);
        // The attrs map arrives as a single JSON string under log.attributes, or is left out
        // entirely.
        putAttrs(attributes, "log.attributes", attrs);
        OtelManager.createEventWithAttributes(name, attributes);
    }

    public static void reportCustomEvent(String eventType, String level, String category, String content, Map<String, Object> attrs) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("timestamp", TimeUtils.now());
        attributes.put("event_type", "custom");
        attributes.put("custom.type", eventType);
        attributes.put("custom.level", level);
        attributes.put("custom.group", category);
        attributes.put("custom.value", content);
        putAttrs(attributes, "custom.attributes", attrs);
        // Unlike log reports, the event is named after the custom type, not after a name argument.
        OtelManager.createEventWithAttributes(eventType, attributes);
    }

    /**
     * Null attrs leaves the key absent. If the map cannot be turned into JSON, the error is logged
     * and the key is left out, but the caller still sends the report. For example, {"k":1} is
     * stored as the string {"k":1}.
     */
    public static void putAttrs(Map<String, Object> attributes, String key, Map<String, Object> attrs) {
        if (attrs == null) {
            return;
        }
        try {
            attributes.put(key, JsonUtils.toJsonObject(attrs).toString());
        } catch (JSONException e) {
            Logger.error(TAG, "attributes are not valid JSON: %s", e.getMessage());
        }
    }
}
