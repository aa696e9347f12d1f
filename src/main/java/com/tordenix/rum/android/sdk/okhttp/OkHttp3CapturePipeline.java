/*
 * Binds BasicCapturePipeline to String and passes the options and OtelManager straight through,
 * adding no behaviour of its own.
 */
package com.tordenix.rum.android.sdk.okhttp;

import com.tordenix.rum.android.sdk.capture.BasicCapturePipeline;
import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.otel.OtelManager;

/** The okhttp3 capture's pipeline; requests report through ResourceManager. */
public class OkHttp3CapturePipeline extends BasicCapturePipeline<String> {
    public OkHttp3CapturePipeline(Options options, OtelManager otelManager) {
        super(options, otelManager);
    }
}
