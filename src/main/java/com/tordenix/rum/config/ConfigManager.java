package com.tordenix.rum.config;

import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.configmodel.CaptureConfig;
import com.tordenix.rum.android.sdk.configmodel.ConfigResult;
import com.tordenix.rum.android.sdk.core.ConfigChangeListener;
import com.tordenix.rum.android.sdk.otel.OtelManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's configuration. No server provides one, so start() gives the default that ships with
 * the app: reporting on, the okhttp3, fragment and ANR captures on, and network trace propagation
 * (sw8 headers) on for requests to the app's own servers.
 */
public class ConfigManager {
    public static final ConfigManager INSTANCE = new ConfigManager();

    public Options options;
    public OtelManager telemetry;
    /**
     * Volatile. Readers copy it once, as getNetworkTraceConfig does, so a swap cannot split one
     * read.
     */
    public volatile ConfigResult result;
    public final List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void init(Options options, OtelManager telemetry) {
        this.options = options;
        this.telemetry = telemetry;
    }

    /**
     * Always the built-in default. Each call builds a new result and replaces the last one.
     */
    public ConfigResult start() {
        result = defaultConfig();
        return result;
    }

    public void registerConfigChanged(ConfigChangeListener listener) {
        listeners.add(listener);
    }

    public Map<String, Object> getNetworkTraceConfig() {
        ConfigResult current = result;
        // Before start() this is an empty map, which turns propagation off.
        return current == null ? Collections.emptyMap() : current.getNetworkTraceConfig();
    }

    public static ConfigResult defaultConfig() {
        // Arrays.asList is fixed-size, so captures cannot be added to or removed from the result.
        List<CaptureConfig> captures = Arrays.asList(
                new CaptureConfig("okhttp3", true),
                new CaptureConfig("fragment", true),
                new CaptureConfig("anr", true));
        Map<String, Object> networkTrace = new LinkedHashMap<>();
        // "enable" turns header propagation on for requests whose url starts with one of
        // "allowedUrls"; "propagatorTypes" names the headers written.
        networkTrace.put("enable", true);
        networkTrace.put("propagatorTypes", Collections.singletonList("sw8"));
        // Each entry is an https prefix ending in a slash. A url that spells out ":443" therefore
        // does not match.
        networkTrace.put("allowedUrls", Arrays.asList("https://app-host.example/", "https://api-host.example/"));
        // Unmodifiable, so no reader can change the shared config.
        return new ConfigResult(true, captures, Collections.unmodifiableMap(networkTrace));
    }
}
