package com.tordenix.rum.android.sdk.time;

public class TimeUtils {
    /** Wall-clock time in milliseconds since the epoch, the unit of every event timestamp. */
    public static long now() {
        // Wall-clock time jumps when the clock is set, so two readings can give a negative gap.
        return System.currentTimeMillis();
    }
}
