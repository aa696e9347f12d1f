/*
 * Captures thread stacks into ThreadBean records and renders them as a text dump; describeThreads
 * joins each describeThread block with a blank line.
 */
package com.tordenix.rum.android.sdk.thread;

import com.tordenix.rum.core.model.thread.ThreadBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ThreadUtils {
    /** Every live thread's stack, the given thread first. */
    public static ThreadBean[] collectThreads(Thread first) {
        List<ThreadBean> threads = new ArrayList<>();
        // The given thread is read first and separately, so it leads the array even though the map
        // order is unspecified.
        threads.add(new ThreadBean(first.getName(), first.getState().name(), first.getStackTrace()));
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            // The identity check keeps the given thread from appearing twice; its map entry is a
            // separate, later snapshot.
            if (thread != first) {
                threads.add(new ThreadBean(thread.getName(), thread.getState().name(), entry.getValue()));
            }
        }
        return threads.toArray(new ThreadBean[0]);
    }

    public static String describeThread(ThreadBean thread) {
        StringBuilder builder = new StringBuilder();
        // A header such as "main" RUNNABLE, then one "    at " line per frame.
        builder.append('"').append(thread.name).append("\" ").append(thread.state).append('\n');
        for (StackTraceElement element : thread.stack) {
            builder.append("    at ").append(element).append('\n');
        }
        return builder.toString();
    }

    public static String describeThreads(ThreadBean[] threads) {
        StringBuilder builder = new StringBuilder();
        for (ThreadBean thread : threads) {
            builder.append(describeThread(thread)).append('\n');
        }
        return builder.toString();
    }
}
