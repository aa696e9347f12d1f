/*
 * Keeps launch timing in a process-wide singleton and sends it as "app.start" events. A cold start
 * time is stored first, then sent once by uploadColdStart, and only if markCodeStartTime has set a
 * positive code start time. Hot starts are sent straight away.
 */
package com.tordenix.rum.capture.core.application;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.session.SessionInfo;
import com.tordenix.rum.android.sdk.time.TimeUtils;

import java.util.HashMap;

public class AppStartCounter {

    public static final String TAG = "AppStartCounter";
    /**
     * A value of 0 means unset; uploadColdStart needs both fields to be positive.
     */
    public long coldStartTime = 0;
    public long codeStartTime = 0;

    public static class SingletonHolder {
        /**
         * The holder class is initialised on its first use, so the JVM creates exactly one
         * instance.
         */
        public final static AppStartCounter INSTANCE = new AppStartCounter();

        public static AppStartCounter getInstance() {
            return INSTANCE;
        }
    }

    private AppStartCounter() {
    }

    public static AppStartCounter getInstance() {
        return SingletonHolder.getInstance();
    }

    public void setColdStartTime(long coldStartTime) {
        this.coldStartTime = coldStartTime;
        Logger.d(TAG, "coldStart: %d", coldStartTime);
    }

    public void uploadColdStart() {
        // The duration is divided by 1,000,000, so 2,500,000,000 is sent as 2500. coldStartTime is
        // then zeroed so it is sent only once, while codeStartTime is kept.
        if (coldStartTime > 0 && codeStartTime > 0) {
            Logger.d(TAG, "coldStartUpload: %d", coldStartTime);
            reportAppStart("cold_launch", coldStartTime / 1000 / 1000, null);
            coldStartTime = 0;
        }
    }

    /**
     * The codeStartTime parameter hides the field, so the check uses the argument value.
     */
    public void uploadHotStart(long hotStartTime, final long codeStartTime) {
        if (hotStartTime > 0 && codeStartTime > 0) {
            Logger.d(TAG, "hotStartUpload: %d", hotStartTime);
            reportAppStart("hot_launch", hotStartTime / 1000L / 1000L, null);
        }
    }

    /**
     * The background argument is not used, and the session id is captured when the call is made.
     */
    public void reportAppStart(String appStartType, Long appStartDuration, Boolean background) {
        // The session id is read when the call is made, not when the map is built later.
        final String sessionId = SessionInfo.sessionId;

        OtelManager.createEventWithAttributes("app.start", new HashMap<String, Object>() {
            {
                put("timestamp", TimeUtils.now());
                put("session.id", sessionId);
                put("event_type", "application");
                put("application.state", appStartType);
                put("application.duration", appStartDuration);
            }
        });
    }

    public long getCodeStartTime() {
        return codeStartTime;
    }

    public void markCodeStartTime() {
        // Only whether this value is positive is used here.
        codeStartTime = TimeUtils.now();
        Logger.d(TAG, "markCodeStartTimeLine");
    }

    public void resetCodeStartTime() {
        codeStartTime = 0;
        Logger.d(TAG, "resetCodeStartTimeline");
    }

}
