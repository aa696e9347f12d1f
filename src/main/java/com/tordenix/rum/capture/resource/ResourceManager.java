package com.tordenix.rum.capture.resource;

import com.tordenix.rum.android.sdk.event.RumEvent;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.time.TimeUtils;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Joins what the interceptor and the event listener learn about one request, by resource id, and
 * sends it as one resource event when the call ends.
 */
public class ResourceManager {
    public static final ResourceManager INSTANCE = new ResourceManager();

    public final Map<String, RumEvent> events = new ConcurrentHashMap<>();
    public final Map<String, ResourceParams> params = new ConcurrentHashMap<>();
    public final Map<String, NetStatusBean> netStatus = new ConcurrentHashMap<>();

    public static ResourceManager getInstance() {
        return INSTANCE;
    }

    public RumEvent startResource(String resourceId, String url) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("timestamp", TimeUtils.now());
        attributes.put("event_type", "resource");
        attributes.put("resource.url", url);
        RumEvent event = OtelManager.createEventWithAttributes(url, attributes, false);
        events.put(resourceId, event);
        return event;
    }

    public void addResourceParams(String resourceId, ResourceParams resourceParams) {
        params.put(resourceId, resourceParams);
    }

    public void addNetStatus(String resourceId, NetStatusBean bean) {
        netStatus.put(resourceId, bean);
    }

    public void finishResource(String resourceId) {
        RumEvent event = events.remove(resourceId);
        ResourceParams p = params.remove(resourceId);
        NetStatusBean net = netStatus.remove(resourceId);
        if (event == null) {
            return;
        }
        if (p != null) {
            event.put("resource.method", p.resourceMethod);
            event.put("resource.status_code", String.valueOf(p.resourceStatus));
            event.put("resource.success", p.requestErrorMsg == null ? 1 : 0);
            event.put("resource.size", String.valueOf(p.responseContentLength));
            event.put("resource.message", p.requestErrorMsg);
        }
        if (net != null && net.fetchStartTime > 0 && net.responseEndTime > 0) {
            event.put("resource.duration", String.valueOf(net.responseEndTime - net.fetchStartTime));
        }
        OtelManager.sendEvent(event);
    }
}
