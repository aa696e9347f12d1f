/*
 * Each reportView call first overwrites the shared ViewInfo with the given id and name, so events
 * built afterwards carry this view. It then sends one view event named after the view, with
 * is_first_open sent as 1 or 0.
 */
package com.tordenix.rum.capture.view;

import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.time.TimeUtils;
import com.tordenix.rum.android.sdk.view.ViewInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the view on screen (ViewInfo) and reports views as view events. */
public class ViewManager {
    /**
     * The instance is created only when Holder is first touched. Class initialisation makes that
     * creation happen once.
     */
    public static class Holder {
        public static final ViewManager INSTANCE = new ViewManager();
    }

    public void reportView(String id, int duration, boolean isFirstOpen, String name, String event) {
        ViewInfo.viewId = id;
        ViewInfo.viewName = name;
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("timestamp", TimeUtils.now());
        attributes.put("event_type", "view");
        attributes.put("view.id", id);
        attributes.put("view.name", name);
        attributes.put("view.action", event);
        attributes.put("view.duration", duration);
        attributes.put("view.is_first_open", isFirstOpen ? 1 : 0);
        OtelManager.createEventWithAttributes(name, attributes);
    }
}
