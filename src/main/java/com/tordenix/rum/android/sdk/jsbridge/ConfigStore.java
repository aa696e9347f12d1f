package com.tordenix.rum.android.sdk.jsbridge;

/** Where the bridge keeps what the page asked for. */
public interface ConfigStore {
}
