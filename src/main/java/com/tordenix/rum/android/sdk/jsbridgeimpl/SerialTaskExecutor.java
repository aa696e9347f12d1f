package com.tordenix.rum.android.sdk.jsbridgeimpl;

import android.os.Handler;
import android.os.Looper;

import com.tordenix.rum.android.sdk.jsbridge.TaskExecutor;

/** Runs tasks one after another, in order, on the main thread, where WebView calls must run. */
public class SerialTaskExecutor implements TaskExecutor {
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable task) {
        // Posts and returns; even from the main thread the task runs later, after earlier posts.
        handler.post(task);
    }
}
