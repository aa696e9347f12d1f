package com.tordenix.rum.android.sdk.metrics;

import com.tordenix.rum.android.sdk.resource.ResourceUsage;

/** The latest CPU and memory sample, carried on events when present; null until one is taken. */
public class MetricsHolder {
    /**
     * Volatile, so a sample stored on one thread is seen by readers on any thread.
     */
    public static volatile ResourceUsage resourceUsage;
}
