package com.tordenix.rum.android.sdk.jsbridge;

/** Takes the page's messages: config requests by callback id, and events. */
public interface ConfigProvider {
    void processCallback(String callbackId);

    /**
     * data is the JSON text of one event from the page.
     */
    void processEvent(String data);
}
