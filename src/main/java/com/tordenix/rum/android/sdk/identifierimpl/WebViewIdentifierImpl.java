package com.tordenix.rum.android.sdk.identifierimpl;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.tordenix.rum.android.sdk.identifier.WebViewIdentifier;

public class WebViewIdentifierImpl implements WebViewIdentifier {
    @Override
    public String identify(WebView webView) {
        return webView == null ? "null" : webView.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(webView));
    }

    @Override
    public void evaluateJavascript(WebView webView, String script, ValueCallback<String> callback) {
        if (webView != null && script != null) {
            webView.evaluateJavascript(script, callback);
        }
    }
}
