package com.tordenix.rum.android.sdk.event;

import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.producer.Log;

import org.json.JSONObject;

/**
 * Hands finished events to the log producer, which uploads them to the collector. Nothing is sent
 * while reporting is off (before start, when the configuration disables it, after stop).
 */
public class EventSender {
    public static final String TAG = "EventSender";

    public static void send(RumEvent rumEvent) {
        // Dropped when reporting is off or no producer exists yet.
        if (!Options.getInstance().isEnabled() || OtelManager.producer == null) {
            Logger.debug(TAG, "reporting is off, event dropped: %s", rumEvent.getName());
            return;
        }
        Log log = new Log();
        // Only the attributes are sent; name, ids and times are not added here.
        log.putContent(new JSONObject(rumEvent.getAttributes()));
        OtelManager.producer.addLog(log);
    }
}
