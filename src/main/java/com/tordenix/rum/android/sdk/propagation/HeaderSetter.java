/*
 * Writes one header, key to value, onto a request carrier of type C.
 */
package com.tordenix.rum.android.sdk.propagation;

public interface HeaderSetter<C> {
    void set(C carrier, String key, String value);
}
