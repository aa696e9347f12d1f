package com.tordenix.rum.android.sdk.util;

public class StringParser {
    /** The decimal value of the trimmed text, or defaultValue when it is null or not a number. */
    public static int parseInt(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            // Surrounding whitespace is ignored. Text outside the int range, such as "3000000000",
            // also gives defaultValue.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
