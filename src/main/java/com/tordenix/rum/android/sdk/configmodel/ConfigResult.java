/*
 * Holds a loaded configuration as given: the constructor keeps the list and map it receives
 * without copying them, so later changes to those objects show through the getters.
 */
package com.tordenix.rum.android.sdk.configmodel;

import com.tordenix.rum.android.sdk.core.EventListener;

import java.util.List;
import java.util.Map;

/** A loaded configuration: whether reporting is on, the captures, the network trace settings. */
public class ConfigResult implements EventListener {
    public final boolean enabled;
    public final List<CaptureConfig> captureConfigs;
    public final Map<String, Object> networkTraceConfig;

    public ConfigResult(boolean enabled, List<CaptureConfig> captureConfigs, Map<String, Object> networkTraceConfig) {
        this.enabled = enabled;
        this.captureConfigs = captureConfigs;
        this.networkTraceConfig = networkTraceConfig;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * This getter is the EventListener method, through which ConfigChangeListener.start can read
     * the capture list.
     */
    @Override
    public List<CaptureConfig> getCaptureConfigs() {
        return captureConfigs;
    }

    public Map<String, Object> getNetworkTraceConfig() {
        return networkTraceConfig;
    }
}
