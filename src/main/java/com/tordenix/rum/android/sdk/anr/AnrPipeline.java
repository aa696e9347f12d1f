package com.tordenix.rum.android.sdk.anr;

import android.content.Context;

import com.tordenix.rum.android.sdk.capture.BasicCapturePipeline;
import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OtelManager;

import org.json.JSONException;

/**
 * Keeps a detected ANR under "localAnr" in the SDK's preferences: the process may be killed
 * before it could send, and the ANR capture reports what it finds there on its next install.
 */
public class AnrPipeline extends BasicCapturePipeline<AnrInfo> {
    public AnrPipeline(Options context, OtelManager threadPool) {
        super(context, threadPool);
    }

    public void process(AnrInfo anrInfo) {
        if (!enabled()) {
            return;
        }
        try {
            context.getContext().getSharedPreferences(context.getAppVersion2() + "_rum", Context.MODE_PRIVATE)
                    .edit().putString("localAnr", anrInfo.toJson()).apply();
        } catch (JSONException e) {
            Logger.error("AnrPipeline", "ANR not kept: %s", e.getMessage());
        }
    }
}
