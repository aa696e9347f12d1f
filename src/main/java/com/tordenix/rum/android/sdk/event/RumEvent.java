package com.tordenix.rum.android.sdk.event;

import com.tordenix.rum.android.sdk.time.TimeUtils;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One event (a span): its name, its own trace and segment ids for propagation, and its
 * attributes, which start as a copy of the common attributes it is created with.
 */
public class RumEvent {
    public static final SecureRandom random = new SecureRandom();

    public final String name;
    public final Map<String, Object> attributes;
    public final String traceId;
    public final String segmentId;
    public final long startTime;
    /**
     * -1 means not finished.
     */
    public long endTime = -1;

    public RumEvent(Map<String, Object> attributes, String name) {
        this.name = name;
        // A copy, so later changes to the common map do not reach this event; null gives an empty
        // map.
        this.attributes = attributes == null ? new LinkedHashMap<>() : new LinkedHashMap<>(attributes);
        // 16 bytes give 32 hex characters, and 8 bytes give 16.
        this.traceId = randomHex(16);
        this.segmentId = randomHex(8);
        this.startTime = TimeUtils.now();
    }

    public static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // A negative byte formats as its unsigned value, e.g. -85 gives "ab".
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Changes only this event's copy.
     */
    public void put(String key, Object value) {
        attributes.put(key, value);
    }

    public String getName() {
        return name;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSegmentId() {
        return segmentId;
    }

    /** Marks the end of the event; only the first call counts. */
    public void finish() {
        if (endTime < 0) {
            endTime = TimeUtils.now();
        }
    }

    @Override
    public String toString() {
        return "RumEvent{name=" + name + ", traceId=" + traceId + ", segmentId=" + segmentId
                + ", start=" + startTime + ", end=" + endTime + ", attributes=" + attributes + '}';
    }
}
