/*
 * Keeps one process-wide Application reference. setApplication stores it directly, while
 * getApplication, when the volatile field is still null, looks it up through reflection under the
 * class lock and caches what it finds.
 */
package com.tordenix.rum.android.sdk.config;

import android.app.Application;

import com.tordenix.rum.android.sdk.time.TimeUtils;

import java.lang.reflect.Method;

public class ApplicationHolder {
    public static volatile Application application;
    /**
     * Set once, when the class is first initialised.
     */
    public static long timestamp = TimeUtils.now();

    public static Application getApplication() {
        if (application == null) {
            synchronized (ApplicationHolder.class) {
                // Checked again inside the lock because another thread may have filled the field
                // while this one waited; a null lookup result leaves it null, so the next call
                // tries again.
                if (application == null) {
                    application = findApplication();
                }
            }
        }
        return application;
    }


    // Looks up the current Application through the hidden ActivityThread API.
    public static Application findApplication() {
        // Any reflection failure is caught and printed, and the method returns null instead of
        // throwing.
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentActivityThread");
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            Object activityThread = method.invoke(null);

            Method getApplicationMethod = activityThread.getClass().getMethod("getApplication");
            if (getApplicationMethod == null) {
                return null;
            } else {
                return (Application) getApplicationMethod.invoke(activityThread);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setApplication(Application application) {
        ApplicationHolder.application = application;
    }
}
