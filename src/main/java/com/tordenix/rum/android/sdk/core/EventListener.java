package com.tordenix.rum.android.sdk.core;

import com.tordenix.rum.android.sdk.configmodel.CaptureConfig;

import java.util.List;

/** The configuration in force, as the captures look it up. */
public interface EventListener {
    /**
     * One capture is installed per listed entry, in list order.
     */
    List<CaptureConfig> getCaptureConfigs();
}
