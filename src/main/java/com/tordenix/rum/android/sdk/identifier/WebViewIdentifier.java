package com.tordenix.rum.android.sdk.identifier;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/** Names a WebView for the logs and runs script in it. */
public interface WebViewIdentifier {
    /**
     * The name is for logs; the view itself is not changed.
     */
    String identify(WebView webView);

    /**
     * Runs script in the given view; the callback receives the script's result.
     */
    void evaluateJavascript(WebView webView, String script, ValueCallback<String> callback);
}
