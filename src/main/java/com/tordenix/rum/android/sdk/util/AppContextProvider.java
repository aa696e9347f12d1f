package com.tordenix.rum.android.sdk.util;

import android.content.Context;

import com.tordenix.rum.android.sdk.config.ApplicationHolder;

/** The process-wide application context, or null while no Application can be found. */
public class AppContextProvider {
    /**
     * Callers must check the result for null before using it.
     */
    public static Context getContext() {
        return ApplicationHolder.getApplication();
    }
}
