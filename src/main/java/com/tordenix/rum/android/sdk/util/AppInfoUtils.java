package com.tordenix.rum.android.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tordenix.rum.android.sdk.session.SessionInfo;

import java.util.UUID;

public class AppInfoUtils {
    /**
     * The session of this process: made once, on the first call, and kept in SessionInfo so that
     * events carry it.
     */
    public static synchronized String getSessionId(Context context) {
        if (SessionInfo.sessionId == null) {
            // This gives 32 hex characters: the UUID's 36 without its four dashes.
            SessionInfo.sessionId = UUID.randomUUID().toString().replace("-", "");
        }
        return SessionInfo.sessionId;
    }

    /**
     * The context is unused, and the result is always "android".
     */
    public static String getPlatform(Context context) {
        return "android";
    }

    /**
     * The value Options keeps under appVersion when none was set: the app's version name (it is
     * reported as "app.version"); null when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        if (context == null) {
            return null;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can itself be null when the manifest sets none.
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getPackageName(Context context) {
        return context == null ? null : context.getPackageName();
    }

    public static String getAppName(Context context) {
        if (context == null) {
            return null;
        }
        ApplicationInfo info = context.getApplicationInfo();
        // String.valueOf turns a null label into the text "null".
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }
}
