package com.tordenix.rum.android.sdk.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableUtils {
    /** The throwable's message, or its class name when it has none; "" for null. */
    public static String getMessage(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String message = throwable.getMessage();
        // The class name stands in for a missing message, so the result is never null.
        return message == null ? throwable.getClass().getName() : message;
    }

    /** The full printed stack trace, causes included; "" for null. */
    public static String getStackTraceString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        // Flushed before reading, so all printed text has reached the writer.
        printWriter.flush();
        return writer.toString();
    }
}
