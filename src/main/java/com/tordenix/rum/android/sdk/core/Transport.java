package com.tordenix.rum.android.sdk.core;

/** A way of delivering events that Options can hold. */
public interface Transport {
}
