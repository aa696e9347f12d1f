package com.tordenix.rum.android.sdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class ProcessUtils {
    /**
     * True when this process's name is the package name, which is the name of the main process.
     * A process that cannot be found in the running list counts as the main one.
     */
    public static boolean isMainProcess(Context context, String packageName) {
        String processName = getProcessName(context);
        // A null name, meaning the service or the list was unavailable, counts as the main
        // process, so main-only setup still runs.
        return processName == null || processName.equals(packageName);
    }

    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Both the service and its process list can be null.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            // Matched by pid, so the name found belongs to this process and not to another process
            // of the app.
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
