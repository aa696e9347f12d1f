package com.tordenix.rum.android.sdk.track;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenix.rum.R;
import com.tordenix.rum.android.sdk.bridge.JavaScriptBridge;
import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.okhttp.CaptureOkHttp3Service;
import com.tordenix.rum.android.sdk.url.DefaultResourceUrlHandler;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * The app's hooks into the SDK. Before it sets a web view's clients, the app hands the web view
 * here, and the SDK's JavaScriptBridge is added to the page as {@link #BRIDGE_NAME} (once a view,
 * and not to a view tagged R.id.alr_webview_skip_inject with true). HTTP connections handed here
 * come back reporting their request as a resource event while the network capture is on.
 */
public final class TrackInstrument {
    /** The page's name of the bridge: window.__tordenixRumBridge.postMessage(json). */
    public static final String BRIDGE_NAME = "__tordenixRumBridge";
    /**
     * Weak keys drop a view's entry once the view is collected; the synchronized wrapper lets any
     * thread use the map.
     */
    public static final Map<WebView, JavaScriptBridge> bridges = Collections.synchronizedMap(new WeakHashMap<>());

    private TrackInstrument() {
    }

    public static void setWebChromeClient(WebView webView, WebChromeClient client) {
        attachBridge(webView);
    }

    public static void setWebViewClient(WebView webView, WebViewClient client) {
        attachBridge(webView);
    }

    public static void attachBridge(WebView webView) {
        // Only a Boolean TRUE tag skips; any other tag value, or none, injects. A view already in
        // the map keeps its first bridge.
        if (webView == null || Boolean.TRUE.equals(webView.getTag(R.id.alr_webview_skip_inject)) || bridges.containsKey(webView)) {
            return;
        }
        JavaScriptBridge bridge = new JavaScriptBridge(Options.getInstance(), webView);
        bridges.put(webView, bridge);
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
    }

    public static URLConnection trackHttpUrlConnection(URLConnection connection) {
        CaptureOkHttp3Service network = CaptureOkHttp3Service.getInstance();
        // Non-HTTP connections, an absent or disabled capture, and ignored URLs come back
        // unwrapped.
        if (!(connection instanceof HttpURLConnection) || network == null || !network.isEnabled()
                || new DefaultResourceUrlHandler(Options.getInstance()).isIgnored(connection.getURL().toString())) {
            return connection;
        }
        // HTTPS is checked first because an HttpsURLConnection is also an HttpURLConnection.
        if (connection instanceof HttpsURLConnection) {
            return new TrackedHttpsURLConnection((HttpsURLConnection) connection);
        }
        return new TrackedHttpURLConnection((HttpURLConnection) connection);
    }
}
