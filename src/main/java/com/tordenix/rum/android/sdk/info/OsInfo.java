/*
 * Reads facts about the running system when asked, from Build, SystemClock, Locale and the held
 * context's system services, caching nothing. Readings that can be unavailable return null
 * (memory, disk, battery) or -1 (signal) instead of failing.
 */
package com.tordenix.rum.android.sdk.info;

import android.app.ActivityManager;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The system the app runs on. Memory, disk and battery are null when the system gives no value.
 */
public class OsInfo {
    public final Context context;

    public OsInfo(Context context) {
        this.context = context;
    }

    public String getBuildId() {
        return Build.ID;
    }

    public String getDescription() {
        return Build.DISPLAY;
    }

    public String getType() {
        return "Android";
    }

    public String getVersion() {
        return Build.VERSION.RELEASE;
    }

    public int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /** Milliseconds since boot. */
    public long getUptime() {
        return SystemClock.elapsedRealtime();
    }

    public String getLanguage() {
        // A BCP 47 tag of the default locale, e.g. "en-US".
        return Locale.getDefault().toLanguageTag();
    }

    /** The signal level 0 (none) to 4 (great), or -1 when unknown. */
    public int getSignalStrength() {
        // TelephonyManager.getSignalStrength exists only from API 28, so older systems report -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A device without telephony gives no manager, and the manager can report no strength;
            // both fall through to -1.
            SignalStrength strength = tm == null ? null : tm.getSignalStrength();
            if (strength != null) {
                return strength.getLevel();
            }
        }
        return -1;
    }

    /** Total memory in bytes. */
    public Long getMemoryLimit() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the passed object in place.
        am.getMemoryInfo(info);
        // A total of 0 means no reading and becomes null.
        return info.totalMem > 0 ? info.totalMem : null;
    }

    /** Size of the data partition in bytes. */
    public Long getDiskLimit() {
        // Total size of the file system holding the data directory, not its free space.
        long total = new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
        return total > 0 ? total : null;
    }

    /** Battery charge in percent. */
    public Integer getBattery() {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm == null) {
            return null;
        }
        int capacity = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // A non-positive reading, as when the property is not supported, becomes null.
        return capacity > 0 ? capacity : null;
    }
}
