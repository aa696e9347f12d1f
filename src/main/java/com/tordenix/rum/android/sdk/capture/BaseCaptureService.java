/*
 * Runs a capture through a two-state lifecycle, UNINSTALLED and INSTALLED, that is tied to a
 * capture pipeline. install enables the pipeline and calls onInstall only for a non-null, enabled
 * config. uninstall disables the pipeline and stops early while the pipeline still holds data.
 * This service listens to the pipeline, so when the pipeline later reports IDLE,
 * onPipelineStateChanged finds the matching capture config and finishes the uninstall.
 */
package com.tordenix.rum.android.sdk.capture;

import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.captureapi.Capture;
import com.tordenix.rum.android.sdk.configmodel.CaptureConfig;
import com.tordenix.rum.android.sdk.configmodel.ConfigResult;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.core.capture.CaptureState;
import com.tordenix.rum.core.capture.ICapturePipeline;

public abstract class BaseCaptureService implements Capture, ICapturePipeline.PipelineStateListener {
  public static final String TAG = "BaseCaptureService";

  public final Options options;
  public ICapturePipeline<?> pipeline;
  public CaptureState state;
  public final OtelManager otelManager;

  public BaseCaptureService(Options options, OtelManager otelManager) {
    this(options, otelManager, new BasicCapturePipeline<>(options, otelManager));
  }

  public BaseCaptureService(
      Options options, OtelManager otelManager, ICapturePipeline<?> pipeline) {
    this.options = options;
    this.otelManager = otelManager;
    this.state = CaptureState.UNINSTALLED;
    // A null pipeline is ignored, so the field stays null and every pipeline call below is
    // guarded.
    setPipeline(pipeline);
  }

  @Override
  public void install(CaptureConfig entry) {
    String captureName = captureName();
    Logger.debug(TAG, "start install: " + captureName);
    if (state == CaptureState.UNINSTALLED) {
      // The state becomes INSTALLED before the config is checked. A null or disabled entry
      // therefore still leaves the service INSTALLED, without onInstall running or the pipeline
      // being enabled.
      state = CaptureState.INSTALLED;
      if (entry != null) {
        if (entry.isEnabled()) {
          if (pipeline != null) {
            pipeline.onInstalled();
          }
          onInstall(entry);
          Logger.debug(TAG, "end install: " + captureName);
        } else {
          Logger.debug(TAG, "disabled, stop install " + captureName);
        }
      }
    }
  }

  @Override
  public boolean isEnabled() {
    // Both conditions are needed: being installed and the global options flag.
    return state == CaptureState.INSTALLED && options.enabled;
  }

  @Override
  public boolean isInstalled() {
    return state == CaptureState.INSTALLED;
  }

  @Override
  public boolean isUninstalled() {
    return state == CaptureState.UNINSTALLED;
  }

  @Override
  public void onCaptureConfigChanged(CaptureConfig entry) {
    if (pipeline == null) {
      return;
    }
    pipeline.onCaptureConfigChanged(entry);
  }

  @Override
  public void onPipelineStateChanged(ICapturePipeline.PipelineState state) {
    // This handles a deferred uninstall. It acts only once the pipeline is disabled, which
    // uninstall does, and has drained to IDLE. The parameter hides the state field, hence
    // this.state below.
    if (ICapturePipeline.PipelineState.IDLE == state && isInstalled() && !pipeline.enabled()) {
      String targetType = captureType();
      String targetName = captureName();
      CaptureConfig targetConfig = null;
      for (CaptureConfig entry : options.eventListener.getCaptureConfigs()) {
        // equalsIgnoreCase(null) is false, so with the default null captureType and captureName no
        // config matches and the uninstall is never finished.
        if (entry.getName().equalsIgnoreCase(targetType)
            || entry.getName().equalsIgnoreCase(targetName)) {
          targetConfig = entry;
          break;
        }
      }
      if (targetConfig == null) {
        return;
      }
      onUninstall(targetConfig);
      this.state = CaptureState.UNINSTALLED;
    }
  }

  @Override
  public <T> void setPipeline(ICapturePipeline<T> pipeline) {
    if (pipeline == null) {
      return;
    }
    this.pipeline = pipeline;
    this.pipeline.registerPipelineStateChanged(this);
  }

  @Override
  public void uninstall(CaptureConfig entry) {
    String captureName = captureName();
    Logger.debug(TAG, "start uninstall: " + captureName);
    if (state == CaptureState.INSTALLED) {
      if (pipeline != null) {
        pipeline.onUninstall();
        // While data is still in flight the state stays INSTALLED. The later IDLE notification
        // completes the uninstall instead.
        if (pipeline.isProcessingData()) {
          return;
        }
      }
      onUninstall(entry);
      state = CaptureState.UNINSTALLED;
      Logger.debug(TAG, "end uninstall: " + captureName);
    }
  }

  @Override
  public String captureName() {
    return null;
  }

  @Override
  public String captureType() {
    return null;
  }

  @Override
  public void onConfigChanged(ConfigResult result) {}
}
