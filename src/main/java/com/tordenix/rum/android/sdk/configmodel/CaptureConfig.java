package com.tordenix.rum.android.sdk.configmodel;

/** One capture of the configuration: its name (a capture's name or type) and whether it is on. */
public class CaptureConfig {
    /**
     * Without equals or hashCode, an entry is a map key by identity only.
     */
    public final String name;
    public final boolean enabled;

    public CaptureConfig(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
