/*
 * Process-wide logging to logcat through one static level. Every method ends in print, which drops
 * verbose and debug output unless the level is verbose, formats the message with its arguments,
 * and appends a stack trace when the last argument is a Throwable; log and the one-letter names
 * only forward.
 */
package com.tordenix.rum.android.sdk.log;

import android.util.Log;

import com.tordenix.rum.logger.LoggerLevelEnum;

/**
 * SDK logging to logcat. Messages are format strings when arguments are given; verbose and debug
 * messages are printed only at the verbose level.
 */
public class Logger {
    /**
     * volatile so a level set on one thread is seen by logging on others; info by default.
     */
    public static volatile LoggerLevelEnum level = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO;

    public static void setLevel(LoggerLevelEnum newLevel) {
        // A null level is ignored and the current one kept.
        if (newLevel != null) {
            level = newLevel;
        }
    }

    public static void verbose(String tag, String msg, Object... args) {
        print(Log.VERBOSE, tag, msg, args);
    }

    public static void debug(String tag, String msg, Object... args) {
        print(Log.DEBUG, tag, msg, args);
    }

    public static void info(String tag, String msg, Object... args) {
        print(Log.INFO, tag, msg, args);
    }

    public static void warn(String tag, String msg, Object... args) {
        print(Log.WARN, tag, msg, args);
    }

    public static void error(String tag, String msg, Object... args) {
        print(Log.ERROR, tag, msg, args);
    }

    public static void log(String tag, String msg, Object... args) {
        debug(tag, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        debug(tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        info(tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        warn(tag, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        error(tag, msg, args);
    }

    public static void print(int priority, String tag, String msg, Object... args) {
        // Only VERBOSE and DEBUG rank below INFO, so info, warn and error always print.
        if (priority < Log.INFO && level != LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE) {
            return;
        }
        String text = String.valueOf(msg);
        Throwable throwable = null;
        if (args != null && args.length > 0) {
            // The Throwable stays among the format arguments; String.format ignores arguments
            // beyond the specifiers.
            if (args[args.length - 1] instanceof Throwable) {
                throwable = (Throwable) args[args.length - 1];
            }
            try {
                // A malformed pattern such as "100%" throws, and the unformatted text is printed
                // instead.
                text = String.format(text, args);
            } catch (RuntimeException ignored) {
                // a message that is not a valid format string is printed as it is
            }
        }
        if (throwable != null) {
            text = text + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, tag, text);
    }
}
