/*
 * Returns its argument unchanged when it is non-null, so a check can sit inside an assignment.
 */
package com.tordenix.rum.android.sdk.util;

public class Preconditions {
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
