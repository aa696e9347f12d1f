package com.tordenix.rum.android.sdk.url;

/** Decides per url whether a request is captured and whether it carries trace headers. */
public interface ResourceUrlHandler {
    /**
     * True when the request must be neither captured nor traced.
     */
    boolean isIgnored(String url);

    PropagationResult getPropagation(String url);
}
