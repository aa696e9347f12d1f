/*
 * Turns the configuration's capture list into running captures: start creates a capture for each
 * entry by its name and installs it, remembering each in installed, and stop uninstalls exactly
 * those with their own entries and forgets them. Both methods are synchronized on the listener,
 * and the constructor publishes the newest listener through INSTANCE.
 */
package com.tordenix.rum.android.sdk.core;

import com.tordenix.rum.android.sdk.captureapi.Capture;
import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.configmodel.CaptureConfig;
import com.tordenix.rum.android.sdk.fragment.FragmentCaptureService;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.okhttp.CaptureOkHttp3Service;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.capture.anr.CaptureANRService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Installs the captures the configuration lists (each decides by its entry whether it runs) and
 * uninstalls them again on stop.
 */
public class ConfigChangeListener {
    public static final String TAG = "ConfigChangeListener";
    /** The newest listener, the one stop() acts on. */
    public static volatile ConfigChangeListener INSTANCE;

    public final Options options;
    public final OtelManager telemetry;
    /**
     * Insertion order makes stop uninstall in install order; CaptureConfig defines no equality of
     * its own, so entries are keyed by identity.
     */
    public final Map<CaptureConfig, Capture> installed = new LinkedHashMap<>();

    public ConfigChangeListener(Options options, OtelManager telemetry) {
        this.options = options;
        this.telemetry = telemetry;
        INSTANCE = this;
    }

    public synchronized void start() {
        for (CaptureConfig entry : options.getEventListener().getCaptureConfigs()) {
            Capture capture = createCapture(entry.getName());
            if (capture == null) {
                // Unknown names are only logged and never recorded, so stop has nothing to undo
                // for them.
                Logger.warn(TAG, "unknown capture: %s", entry.getName());
                continue;
            }
            // Install comes before recording, so a capture whose install throws is never
            // uninstalled later.
            capture.install(entry);
            installed.put(entry, capture);
        }
    }

    public synchronized void stop() {
        for (Map.Entry<CaptureConfig, Capture> entry : installed.entrySet()) {
            entry.getValue().uninstall(entry.getKey());
        }
        // Clearing makes a second stop do nothing.
        installed.clear();
    }

    public final Capture createCapture(String name) {
        switch (name) {
            case "okhttp3":
                return CaptureOkHttp3Service.create(options, telemetry);
            case "fragment":
                return FragmentCaptureService.create(options, telemetry);
            case "anr":
                return CaptureANRService.create(options, telemetry);
            default:
                return null;
        }
    }
}
