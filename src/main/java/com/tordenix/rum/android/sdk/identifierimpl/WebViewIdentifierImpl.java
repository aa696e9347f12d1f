package com.tordenix.rum.android.sdk.identifierimpl;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.tordenix.rum.R;
import com.tordenix.rum.android.sdk.identifier.WebViewIdentifier;

import java.util.UUID;

/**
 * A web view's identity is the value tagged on it under R.id.alr_webview_id; a view without one
 * is tagged with a new id, so it keeps its identity for its life.
 */
public class WebViewIdentifierImpl implements WebViewIdentifier {
    @Override
    public String identify(WebView webView) {
        // A null view is named by the text "null" rather than an id, so naming it never throws.
        if (webView == null) {
            return "null";
        }
        // The lock keeps two first calls on one view from tagging it with different ids.
        synchronized (webView) {
            Object id = webView.getTag(R.id.alr_webview_id);
            if (id == null) {
                id = UUID.randomUUID().toString();
                webView.setTag(R.id.alr_webview_id, id);
            }
            return id.toString();
        }
    }

    @Override
    public void evaluateJavascript(WebView webView, String script, ValueCallback<String> callback) {
        // A null view or script does nothing, and the callback is then never called.
        if (webView != null && script != null) {
            webView.evaluateJavascript(script, callback);
        }
    }
}
