package com.tordenix.rum.android.sdk.track;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLConnection;

public final class TrackInstrument {
    private TrackInstrument() {
    }

    public static void setWebChromeClient(WebView webView, WebChromeClient client) {
    }

    public static void setWebViewClient(WebView webView, WebViewClient client) {
    }

    public static URLConnection trackHttpUrlConnection(URLConnection connection) {
        return connection;
    }
}
