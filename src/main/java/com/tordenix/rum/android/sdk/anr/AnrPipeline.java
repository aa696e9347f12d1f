package com.tordenix.rum.android.sdk.anr;

import android.content.Context;

import com.tordenix.rum.android.sdk.capture.BasicCapturePipeline;
import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.capture.anr.CaptureANRService;

import org.json.JSONException;

/**
 * Keeps a detected ANR under "localAnr" in the SDK's preferences first, since the process may be
 * killed before it could send, then reports what is kept through the ANR capture, which removes
 * it once reported. Whatever is still kept is reported by the capture on its next install.
 */
public class AnrPipeline extends BasicCapturePipeline<AnrInfo> {
    public AnrPipeline(Options options, OtelManager otelManager) {
        super(options, otelManager);
    }

    /**
     * Does nothing while this pipeline is disabled.
     */
    public void process(AnrInfo anrInfo) {
        if (!enabled()) {
            return;
        }
        addProcessingData(anrInfo);
        try {
            // commit writes synchronously, so the ANR is stored before the process may die. The
            // single key means a newer ANR replaces one not yet reported.
            options.getContext().getSharedPreferences(options.getServiceId() + "_rum", Context.MODE_PRIVATE)
                    .edit().putString("localAnr", anrInfo.toJson()).commit();
            CaptureANRService service = CaptureANRService.getInstance();
            // Without an installed capture, the stored ANR waits for the next install.
            if (service != null) {
                service.restoreLocalAnr();
            }
        } catch (JSONException e) {
            Logger.error("AnrPipeline", "ANR not kept: %s", e.getMessage());
        } finally {
            // Runs even when storing fails.
            removeProcessingData(anrInfo);
        }
    }
}
