package com.tordenix.rum.android.sdk.capture;

import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.configmodel.CaptureConfig;
import com.tordenix.rum.android.sdk.configmodel.ConfigResult;
import com.tordenix.rum.core.capture.ICapturePipeline;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base pipeline component for data capture.
 *
 * <p>Manages enable/disable state, the list of data being processed, and state change
 * notifications for the capture pipeline.
 *
 * <p>The pipeline tracks active data items and notifies listeners when the pipeline goes from idle
 * to processing or vice versa.
 *
 * @param <T> data capture type
 */
public class BasicCapturePipeline<T> implements ICapturePipeline<T> {

  public final Options options;

  public final OtelManager otelManager;

  /**
   * Copy-on-write lists let iteration and notification run while other threads add or remove
   * entries.
   */
  public final List<T> processingData;

  public final List<ICapturePipeline.PipelineStateListener> listeners;

  public final AtomicBoolean enabledFlag;

  /**
   * Constructs a new BasicCapturePipeline.
   *
   * @param options the Options
   * @param otelManager the OtelManager
   */
  public BasicCapturePipeline(Options options, OtelManager otelManager) {
    this.options = options;
    this.otelManager = otelManager;
    this.processingData = new CopyOnWriteArrayList<>();
    this.listeners = new CopyOnWriteArrayList<>();
    this.enabledFlag = new AtomicBoolean();
  }

  @Override
  public void onInstalled() {
    enabledFlag.set(true);
  }

  @Override
  public void onUninstall() {
    enabledFlag.set(false);
  }

  @Override
  public void onConfigChanged(ConfigResult result) {
    // Default empty implementation - subclasses can override if needed
  }

  @Override
  public void onCaptureConfigChanged(CaptureConfig entry) {
    // Default empty implementation - subclasses can override if needed
  }

  @Override
  public boolean enabled() {
    return enabledFlag.get();
  }

  @Override
  public synchronized void addProcessingData(T data) {
    // Duplicates are ignored so one item is counted once, and each state change fires only on a
    // real transition.
    if (processingData.contains(data)) {
      return;
    }
    processingData.add(data);
    // PROCESSING fires only when the list goes from empty to one item. Adding and removing are
    // synchronized, so concurrent callers see each transition once.
    if (processingData.size() == 1) {
      notifyPipelineStateChanged(ICapturePipeline.PipelineState.PROCESSING);
    }
  }

  @Override
  public synchronized void removeProcessingData(T data) {
    if (!processingData.contains(data)) {
      return;
    }
    processingData.remove(data);
    // IDLE fires only when the last item is removed, i.e. the non-empty to empty transition.
    if (processingData.isEmpty()) {
      notifyPipelineStateChanged(ICapturePipeline.PipelineState.IDLE);
    }
  }

  @Override
  public boolean isProcessingData() {
    return !processingData.isEmpty();
  }

  @Override
  public void registerPipelineStateChanged(ICapturePipeline.PipelineStateListener listener) {
    listeners.add(listener);
  }

  @Override
  public void unregisterPipelineStateChanged(ICapturePipeline.PipelineStateListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void notifyPipelineStateChanged(ICapturePipeline.PipelineState state) {
    // Notify all registered listeners
    for (ICapturePipeline.PipelineStateListener listener : listeners) {
      // Listeners run on the thread that added or removed the data. A listener that throws stops
      // the rest from being notified.
      listener.onPipelineStateChanged(state);
    }
  }
}
