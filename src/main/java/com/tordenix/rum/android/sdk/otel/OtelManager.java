/*
 * Holds the process-wide telemetry state: a static map of common attributes filled from Options,
 * device and OS data, and a static log producer built by init or handed in by attach.
 * createEventWithAttributes seeds each new RumEvent with that common map, then adds per-call
 * attributes defaulted from session, view, user and network holders. sendEvent finishes, logs and
 * dispatches each event, and mirrors session-start events to the producer. collectCommonAttributes
 * relies on Options.getInstance() already holding a context, and init or attach must have assigned
 * producer before sendEvent meets a session-start event.
 */
package com.tordenix.rum.android.sdk.otel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.device.DeviceIdProvider;
import com.tordenix.rum.android.sdk.event.EventSender;
import com.tordenix.rum.android.sdk.event.RumEvent;
import com.tordenix.rum.android.sdk.info.DeviceSpec;
import com.tordenix.rum.android.sdk.info.OsInfo;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.metrics.MetricsHolder;
import com.tordenix.rum.android.sdk.network.NetworkHolder;
import com.tordenix.rum.android.sdk.resource.ResourceUsage;
import com.tordenix.rum.android.sdk.session.SessionInfo;
import com.tordenix.rum.android.sdk.text.MessageBuilder;
import com.tordenix.rum.android.sdk.view.ViewInfo;
import com.tordenix.rum.core.model.network.NetworkData;
import com.tordenix.rum.producer.Log;
import com.tordenix.rum.producer.LogProducerClient;
import com.tordenix.rum.producer.LogProducerConfig;
import com.tordenix.rum.producer.LogProducerException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OtelManager {
    /**
     * Static and shared by every instance; it is assigned in init or attach, and sendEvent
     * dereferences it for session-start events.
     */
    public static LogProducerClient producer;
    public static OtelManager instance;

    public static final String logTag = "AlibabaCloudOTel";
    /**
     * Seeded into every event built here. collectCommonAttributes overwrites keys in place, so a
     * second init or attach refreshes values but keeps conditional keys (resource utilization,
     * memory, disk, battery) left over from an earlier run when they are now absent.
     */
    public static Map<String, Object> attributes = new HashMap<>();
    public Options config;

    /**
     * Each construction replaces the static singleton, so getInstance returns the most recently
     * constructed instance, or null before any.
     */
    public OtelManager() {
        instance = this;
    }

    public static synchronized OtelManager getInstance() {
        return instance;
    }

    /**
     * True only when session.id is present, non-empty and ends with "-01": "abc-01" passes, while
     * "abc-02", "" or a missing key do not. A non-String value under session.id makes the cast
     * throw ClassCastException.
     */
    public static boolean isSessionStart(RumEvent rumEvent) {
        if (rumEvent.getAttributes() != null && rumEvent.getAttributes().containsKey("session.id")) {
            String sessionId = (String) rumEvent.getAttributes().get("session.id");
            if (TextUtils.isEmpty(sessionId)) {
                return false;
            }
            if (sessionId.endsWith("-01")) {
                return true;
            }
        }
        return false;
    }

    public static RumEvent createEvent(String spanName) {
        return new RumEvent(attributes, spanName);
    }

    public static void sendEvent(RumEvent rumEvent) {
        if (rumEvent != null) {
            // finish runs first, so both the debug log and EventSender get the finished event.
            rumEvent.finish();
            Logger.debug(logTag, rumEvent.toString());
            EventSender.send(rumEvent);
            // events whose session id ends with "-01" also go to the log producer
            if (isSessionStart(rumEvent)) {
                Log log = new Log();
                log.putContent(new JSONObject(rumEvent.getAttributes()));
                producer.addLog(log);
            }
        }
    }

    /**
     * config is assigned before the try block because buildUploadUrl reads this.config. On failure
     * the error is logged and rethrown, and producer keeps its previous value.
     */
    public void init(Options config) throws LogProducerException {
        Logger.debug(logTag, "Init otel start");
        // Sets a JVM-wide system property, visible to any code in the process that reads
        // otel.logging.level.
        System.setProperty("otel.logging.level", "DEBUG");

        this.config = config;
        collectCommonAttributes(config);

        try {
            LogProducerConfig logProducerConfig = new LogProducerConfig(
                    buildUploadUrl(),
                    "project",
                    "logstore",
                    "ak",
                    "sk",
                    "RUM");
            producer = new LogProducerClient(logProducerConfig);
            Logger.info(logTag, "Init otel success");
        } catch (LogProducerException e) {
            Logger.error(logTag, MessageBuilder.create("Init otel failed ").append(e.getMessage()).toString());
            throw e;
        }
    }

    public static void putStringAttribute(RumEvent rumEvent, String key, String value) {
        if (!isAttributeValid(rumEvent, key, value)) {
            return;
        }
        // Longer strings are cut to exactly 1,024,000 chars, so a 1,500,000-char value keeps only
        // its first 1,024,000; shorter values pass unchanged.
        if (value.length() > 1024000) {
            value = value.substring(0, 1024000);
        }
        rumEvent.put(key, value);
    }

    public static void putBooleanAttribute(RumEvent rumEvent, String key, Boolean value) {
        if (!isAttributeValid(rumEvent, key, value)) {
            return;
        }
        rumEvent.put(key, value);
    }

    public static void putLongAttribute(RumEvent rumEvent, String key, Long value) {
        if (!isAttributeValid(rumEvent, key, value)) {
            return;
        }
        rumEvent.put(key, value);
    }

    public static void putIntegerAttribute(RumEvent rumEvent, String key, Integer value) {
        if (!isAttributeValid(rumEvent, key, value)) {
            return;
        }
        rumEvent.put(key, value);
    }

    /**
     * Shared guard for the put*Attribute helpers: a null event, key or value makes them return
     * without calling put.
     */
    public static boolean isAttributeValid(RumEvent rumEvent, String key, Object value) {
        return rumEvent != null && key != null && value != null;
    }

    /**
     * Writes app, device, OS and resource fields into the static map and returns that same map,
     * not a copy. Utilization fields are added only when MetricsHolder has both CPU and memory
     * readings, and memory, disk and battery limits only when non-null.
     */
    public final Map<String, Object> collectCommonAttributes(Options config) {
        attributes.put("app.version", config.getAppVersion());
        attributes.put("app.channel", config.getChannel());
        attributes.put("app.type", config.getPlatform());
        attributes.put("app.package", config.getPackageName());
        attributes.put("app.env", config.getEnvironment());
        attributes.put("workspace", config.getWorkspace());
        attributes.put("service_id", config.getServiceId());
        attributes.put("_v", "2.0.4");
        attributes.put("alr.protocol.version", "0.1.0-2025011401");

        ResourceUsage resourceUsage = MetricsHolder.resourceUsage;
        if (resourceUsage != null && resourceUsage.getCpu() != null && resourceUsage.getMemory() != null) {
            attributes.put("system.cpu.utilization", resourceUsage.getCpu().systemUtilization);
            attributes.put("process.cpu.utilization", resourceUsage.getCpu().processUtilization);
            attributes.put("system.memory.utilization", resourceUsage.getMemory().getSystemUtilization());
            attributes.put("process.memory.utilization", resourceUsage.getMemory().processUtilization);
        }

        DeviceIdProvider provider = DeviceIdProvider.of(config.getContext());
        DeviceSpec deviceSpec = provider.getDeviceSpec();

        // A non-empty device id set by the app wins over the device spec's id for "device.id".
        String deviceId = TextUtils.isEmpty(config.getDeviceId()) ? deviceSpec.getDeviceId() : config.getDeviceId();
        attributes.put("device.id", deviceId);
        attributes.put("device.brand", deviceSpec.getBrand());
        attributes.put("device.model", deviceSpec.getModel());
        attributes.put("device.name", deviceSpec.getName());
        attributes.put("device.arch", deviceSpec.getArch());
        attributes.put("device.sr", deviceSpec.getScreenResolution());
        attributes.put("device.type", "mobile");

        // The chosen device id also becomes the user id on the Options singleton, replacing any
        // earlier one, and is the value saved under user.id below.
        Options.getInstance().setUserId(deviceId);

        OsInfo osInfo = provider.getOsInfo();
        attributes.put("os.build_id", osInfo.getBuildId());
        attributes.put("os.description", osInfo.getDescription());
        attributes.put("os.type", osInfo.getType());
        attributes.put("os.version", osInfo.getVersion());
        attributes.put("os.container", config.getSessionId());
        attributes.put("os.container_version", config.getAppVersion());
        attributes.put("android.os.api_level", osInfo.getApiLevel());
        attributes.put("system.uptime", osInfo.getUptime());
        attributes.put("system.language", osInfo.getLanguage());
        attributes.put("os.user_agent", "");
        attributes.put("signal.strength", osInfo.getSignalStrength());

        if (osInfo.getMemoryLimit() != null) {
            attributes.put("system.memory.limit", osInfo.getMemoryLimit());
        }
        if (osInfo.getDiskLimit() != null) {
            attributes.put("system.disk.limit", osInfo.getDiskLimit());
        }
        if (osInfo.getBattery() != null) {
            attributes.put("system.battery", osInfo.getBattery());
        }

        // Preferences are keyed by the shared Options' getServiceId value plus "_rum", read from
        // the singleton rather than the config argument.
        SharedPreferences sp = Options.getInstance().getContext().getSharedPreferences(Options.getInstance().getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("user.id", Options.getInstance().getUserId());
            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            edit.apply();
        }

        return attributes;
    }

    /**
     * Defaults to sending the event immediately.
     */
    public static RumEvent createEventWithAttributes(String eventName, Map<String, Object> attributes) {
        return createEventWithAttributes(eventName, attributes, true, false);
    }

    public static RumEvent createEventWithAttributes(String eventName, Map<String, Object> attributes, boolean send) {
        return createEventWithAttributes(eventName, attributes, send, false);
    }

    /**
     * The event starts from the common map; missing keys in the caller's map are then filled from
     * session, view, user and network state, and every entry is copied onto the event. The
     * caller's map is modified in place. With a null map the event carries only the common
     * attributes.
     */
    public static RumEvent createEventWithAttributes(String eventName, Map<String, Object> attributes, boolean send, boolean isTrace) {
        RumEvent rumEvent = new RumEvent(OtelManager.attributes, eventName);
        if (attributes != null) {
            putIfAbsent(attributes, "session.id", SessionInfo.sessionId);
            putIfAbsent(attributes, "view.id", ViewInfo.viewId);
            putIfAbsent(attributes, "view.name", ViewInfo.viewName);
            putIfAbsent(attributes, "user.id", Options.getInstance().getUserId());
            putIfAbsent(attributes, "user.name", Options.getInstance().getUserName());
            putIfAbsent(attributes, "user.tags", Options.getInstance().getUserExtraInfoStr());
            putIfAbsent(attributes, "properties", Options.getInstance().getPropertiesStr());
            // times defaults to 1 when the caller supplies none.
            putIfAbsent(attributes, "times", 1);
            NetworkData networkData = NetworkHolder.getNetworkData();
            if (networkData != null) {
                putIfAbsent(attributes, "net.model", networkData.getConnectionType());
                putIfAbsent(attributes, "net.ip", networkData.getLocalAddress());
            }
            for (String key : attributes.keySet()) {
                rumEvent.put(key, attributes.get(key));
            }
        }
        // With send false the event is returned unsent, and the caller must pass it to sendEvent
        // later.
        if (send) {
            OtelManager.sendEvent(rumEvent);
        }
        return rumEvent;
    }

    /**
     * Existing keys are kept even when mapped to null, and a null value is never inserted; for
     * example, {view.id: null} keeps its null rather than taking ViewInfo.viewId.
     */
    public static void putIfAbsent(Map<String, Object> attributes, String key, Object value) {
        if (attributes.containsKey(key) || value == null) {
            return;
        }
        attributes.put(key, value);
    }

    /**
     * Alternative to init that takes a ready producer and builds no upload URL or producer config.
     * producer is assigned only after the common attributes are collected.
     */
    public void attach(Options config, LogProducerClient producer) {
        this.config = config;
        collectCommonAttributes(config);
        OtelManager.producer = producer;
    }

    public final String buildUploadUrl() {
        DeviceIdProvider provider = DeviceIdProvider.of(config.getContext());
        String url = String.format("https://%s%s?deviceId=%s&version=%s",
                config.getHost(), "/rum/mobile/upload", provider.getDeviceSpec().getDeviceId(), config.getAppVersion());
        if (!TextUtils.isEmpty(config.getWorkspace())) {
            url += "&workspace=" + config.getWorkspace();
        }
        if (!TextUtils.isEmpty(config.getServiceId())) {
            url += "&service_id=" + config.getServiceId();
        }
        return url;
    }
}
