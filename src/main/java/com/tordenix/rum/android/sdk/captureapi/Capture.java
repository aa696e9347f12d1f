/*
 * Lets ConfigChangeListener drive a capture: its start calls install with the capture's
 * configuration entry, and its stop calls uninstall with that same entry; a capture also receives
 * single-entry and whole-configuration changes.
 */
package com.tordenix.rum.android.sdk.captureapi;

import com.tordenix.rum.android.sdk.configmodel.CaptureConfig;
import com.tordenix.rum.android.sdk.configmodel.CaptureConfigListener;
import com.tordenix.rum.android.sdk.configmodel.ConfigResult;
import com.tordenix.rum.core.capture.ICapturePipeline;

/** A capture that the configuration installs and uninstalls by its name or type. */
public interface Capture extends CaptureConfigListener {
    void install(CaptureConfig entry);

    void uninstall(CaptureConfig entry);

    void onInstall(CaptureConfig entry);

    void onUninstall(CaptureConfig entry);

    boolean isEnabled();

    boolean isInstalled();

    boolean isUninstalled();

    <T> void setPipeline(ICapturePipeline<T> pipeline);

    String captureName();

    String captureType();

    /**
     * Receives a whole loaded configuration, as against one capture's entry.
     */
    void onConfigChanged(ConfigResult result);
}
