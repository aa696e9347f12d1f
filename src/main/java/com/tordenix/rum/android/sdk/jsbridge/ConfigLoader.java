package com.tordenix.rum.android.sdk.jsbridge;

/** Makes the script that hands the SDK's configuration to the page. */
public interface ConfigLoader {
    String loadConfig();

    /**
     * Also calls the page back under the given id once the configuration is set.
     */
    String loadConfig(String callbackId);
}
