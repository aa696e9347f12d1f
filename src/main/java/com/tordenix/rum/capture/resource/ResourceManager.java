/*
 * Joins the pieces of one request through three maps keyed by resource id, each safe for
 * concurrent use. The maps hold the open event created by startResource, the request and response
 * params, and the network phase timings. startResource has to run first for a report to go out,
 * while the params and timings may arrive in either order. finishResource takes all three entries
 * out at once and sends the event only when startResource made one. Params or timings for an id
 * that never started are therefore dropped.
 */
package com.tordenix.rum.capture.resource;

import android.net.Uri;

import com.tordenix.rum.android.sdk.event.RumEvent;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.time.TimeUtils;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Joins what the interceptor and the event listener learn about one request, by resource id, and
 * sends it as one resource event when the call ends. The attributes are those of the SDK's other
 * resource reports (AlibabaCloudRum.flutterReportResource); durations are in milliseconds.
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
        Uri uri = Uri.parse(url);
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("timestamp", TimeUtils.now());
        attributes.put("event_type", "resource");
        attributes.put("resource.type", "api");
        attributes.put("resource.url", url);
        attributes.put("resource.name", uri.getEncodedPath() == null ? "" : uri.getEncodedPath());
        attributes.put("resource.domain", uri.getHost() == null ? "" : uri.getHost());
        // The event is only created here, with the start attributes. It is kept in events and sent
        // later by finishResource.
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
        // All three entries are removed before the null check, so an id that was never started
        // still leaves no params or timings behind.
        RumEvent event = events.remove(resourceId);
        ResourceParams p = params.remove(resourceId);
        NetStatusBean net = netStatus.remove(resourceId);
        if (event == null) {
            return;
        }
        if (p != null) {
            event.put("resource.method", p.resourceMethod);
            // Any positive status counts as success. A 404 gives "404" and success 1, while a
            // status of 0 or below gives an empty code and success 0.
            event.put("resource.status_code", p.resourceStatus > 0 ? String.valueOf(p.resourceStatus) : "");
            event.put("resource.success", p.resourceStatus > 0 ? 1 : 0);
            // A negative content length, meaning the length is unknown, is reported as "0".
            event.put("resource.size", String.valueOf(Math.max(p.responseContentLength, 0)));
            event.put("resource.message", p.requestErrorMsg == null ? "" : p.requestErrorMsg);
            // The trace id is added only when the request carried an sw8 header. The header name
            // is matched ignoring case.
            if (header(p.requestHeaderMap, "sw8") != null) {
                event.put("resource.trace_id", event.getTraceId());
            }
        }
        // Duration runs from the listener's fetch start when that time is known, and otherwise
        // from the event's own start time. It never drops below 0.
        long start = net != null && net.fetchStartTime > 0 ? net.fetchStartTime : event.startTime;
        event.put("resource.duration", String.valueOf(Math.max(TimeUtils.now() - start, 0)));
        if (net != null) {
            event.put("resource.conntect_duration", String.valueOf(span(net.tcpStartTime, net.tcpEndTime)));
            event.put("resource.first_byte.duration", String.valueOf(span(net.requestStartTime, net.responseStartTime)));
        }
        OtelManager.sendEvent(event);
    }

    /** end - start, or 0 for a phase that did not happen (-1 marks). */
    public static long span(long start, long end) {
        // span(100, 130) gives 30. span(-1, 130) gives 0 because the phase never started, and
        // span(100, 90) gives 0 because the end comes before the start.
        return start > 0 && end >= start ? end - start : 0;
    }

    public static String header(Map<String, List<String>> headers, String name) {
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // Returns the first value of the first key that matches ignoring case. A key with
                // a null or empty list is skipped, and the search goes on.
                if (name.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    return entry.getValue().get(0);
                }
            }
        }
        return null;
    }
}
