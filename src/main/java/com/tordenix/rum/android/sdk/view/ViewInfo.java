package com.tordenix.rum.android.sdk.view;

/** The view on screen, carried as "view.id" and "view.name" on events; null until one is reported. */
public class ViewInfo {
    /**
     * Volatile, so a view set on one thread is seen by events built on other threads.
     */
    public static volatile String viewId;
    public static volatile String viewName;
}
