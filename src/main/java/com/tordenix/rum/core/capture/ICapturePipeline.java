package com.tordenix.rum.core.capture;

import com.tordenix.rum.android.sdk.configmodel.CaptureConfigListener;
import com.tordenix.rum.android.sdk.configmodel.ConfigResult;

/**
 * The processing stage behind a capture: enabled while the capture is installed, and tracking the
 * data still in work so that an uninstall can wait for it.
 */
public interface ICapturePipeline<T> extends CaptureConfigListener {
    /**
     * PROCESSING while data is held and IDLE when none is; listeners hear of each change.
     */
    enum PipelineState {
        IDLE,
        PROCESSING
    }

    interface PipelineStateListener {
        void onPipelineStateChanged(PipelineState state);
    }

    void onInstalled();

    void onUninstall();

    void onConfigChanged(ConfigResult result);

    boolean enabled();

    /**
     * Pair each add with a removeProcessingData of the same data. isProcessingData stays true
     * until then.
     */
    void addProcessingData(T data);

    void removeProcessingData(T data);

    boolean isProcessingData();

    void registerPipelineStateChanged(PipelineStateListener listener);

    void unregisterPipelineStateChanged(PipelineStateListener listener);

    void notifyPipelineStateChanged(PipelineState state);
}
