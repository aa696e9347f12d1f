/*
 * Runs a submitted task; the implementation chooses the thread and the timing.
 */
package com.tordenix.rum.android.sdk.jsbridge;

public interface TaskExecutor {
    void execute(Runnable task);
}
