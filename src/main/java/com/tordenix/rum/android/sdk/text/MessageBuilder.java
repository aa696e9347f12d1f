/*
 * Wraps a StringBuilder so appends chain and toString returns the text built so far.
 */
package com.tordenix.rum.android.sdk.text;

/**
 * Chained building of log messages: MessageBuilder.create("a").append("b").toString().
 */
public class MessageBuilder {
    public final StringBuilder builder;

    public MessageBuilder(String start) {
        // String.valueOf turns a null start into the text "null".
        this.builder = new StringBuilder(String.valueOf(start));
    }

    public static MessageBuilder create(String start) {
        return new MessageBuilder(start);
    }

    public MessageBuilder append(Object value) {
        // A null value appends "null".
        builder.append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
