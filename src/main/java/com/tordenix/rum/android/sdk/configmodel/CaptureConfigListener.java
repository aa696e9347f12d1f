/*
 * Receives one capture's configuration entry through onCaptureConfigChanged.
 */
package com.tordenix.rum.android.sdk.configmodel;

public interface CaptureConfigListener {
    void onCaptureConfigChanged(CaptureConfig entry);
}
