/*
 * Bridges a WebView's page scripts and the native config and event handling. Page JavaScript calls
 * postMessage with a JSON string: a "getConfig" request notifies the config provider and then runs
 * a config script for that callback id in the WebView, and an "event" hands its data to the
 * provider. pushConfigToWebView sends a config script with no callback id. Config text is always
 * loaded on the calling thread, and only the evaluateJavascript call is handed to the shared task
 * executor.
 */
package com.tordenix.rum.android.sdk.bridge;

import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.identifierimpl.WebViewIdentifierImpl;
import com.tordenix.rum.android.sdk.identifier.WebViewIdentifier;
import com.tordenix.rum.android.sdk.jsbridgeimpl.ConfigLoaderImpl;
import com.tordenix.rum.android.sdk.jsbridgeimpl.ConfigProviderImpl;
import com.tordenix.rum.android.sdk.jsbridgeimpl.InMemoryConfigStore;
import com.tordenix.rum.android.sdk.jsbridgeimpl.SerialTaskExecutor;
import com.tordenix.rum.android.sdk.jsbridge.ConfigLoader;
import com.tordenix.rum.android.sdk.jsbridge.ConfigProvider;
import com.tordenix.rum.android.sdk.jsbridge.ConfigStore;
import com.tordenix.rum.android.sdk.jsbridge.TaskExecutor;
import com.tordenix.rum.android.sdk.log.Logger;

import org.json.JSONObject;

public class JavaScriptBridge {
  public static final String TAG = "WebView [JavaScriptBridge]";
  public final ConfigProvider configProvider;
  public final WebViewIdentifier identityProvider;
  public final WebView webView;
  public final ConfigLoader configLoader;
  public final ConfigStore configStore;
  public final TaskExecutor executor;

  /**
   * Builds its own collaborators. The WebView identity is computed once here and fixed into the
   * config provider, while later log lines call identify again on each message.
   */
  public JavaScriptBridge(Options options, WebView webView) {
    identityProvider = new WebViewIdentifierImpl();
    this.webView = webView;
    String identity = identityProvider.identify(webView);
    configStore = new InMemoryConfigStore();
    executor = new SerialTaskExecutor();
    configProvider = new ConfigProviderImpl(configStore, executor, identity);
    configLoader = new ConfigLoaderImpl(options);
  }

  /**
   * Stores each collaborator exactly as given, with no null checks; every later call dereferences
   * these fields.
   */
  public JavaScriptBridge(
      ConfigProvider configProvider,
      WebViewIdentifier identityProvider,
      WebView webView,
      ConfigLoader configLoader,
      ConfigStore configStore,
      TaskExecutor executor) {
    this.configProvider = configProvider;
    this.identityProvider = identityProvider;
    this.webView = webView;
    this.configLoader = configLoader;
    this.configStore = configStore;
    this.executor = executor;
  }

  public ConfigStore getConfigStore() {
    return configStore;
  }

  public ConfigProvider getConfigProvider() {
    return configProvider;
  }

  public WebView getWebView() {
    return webView;
  }

  public WebViewIdentifier getIdentityProvider() {
    return identityProvider;
  }

  /**
   * The evaluation callback is null, so the result of the pushed script is discarded.
   */
  public void pushConfigToWebView() {
    Logger.debug(
        TAG,
        "UpdateConfigToWebView");
    final String config = configLoader.loadConfig();
    executor.execute(
        new Runnable() {
          @Override
          public void run() {
            identityProvider.evaluateJavascript(webView, config, null);
          }
        });
  }

  /**
   * Runs when page JavaScript posts a message. Malformed JSON, a missing key or a failure in the
   * provider all land in the catch below and are only logged, so nothing is thrown back into the
   * WebView.
   */
  @JavascriptInterface
  public void postMessage(String data) {
    Logger.debug(
        TAG,
        "<postMessage> start, identity: %s, data: %s",
        identityProvider.identify(webView),
        data);

    try {
      JSONObject dataObj = new JSONObject(data);
      // getString throws when "type" is absent, so a message such as {"data":"x"} never reaches
      // the switch.
      String type = dataObj.getString("type");

      switch (type) {
        case "getConfig":
          // For {"type":"getConfig","callback_id":"7"} the id "7" reaches both the provider and
          // the config loader.
          String callbackId = dataObj.getString("callback_id");
          handleCallbackRequest(callbackId);
          break;
        case "event":
          // handle event
          configProvider.processEvent(dataObj.getString("data"));
          break;
        default:
          Logger.warn(
              TAG,
              "The type: %s, not support.",
              type);
      }
    } catch (Exception e) {
      Logger.error(
          TAG,
          "<postMessage> error: %s",
          e.getMessage());
    }
  }

  public TaskExecutor getExecutor() {
    return executor;
  }

  public ConfigLoader getConfigLoader() {
    return configLoader;
  }

  /**
   * Loads the config script keyed by the callback id. The value callback only logs what the script
   * evaluated to.
   */
  public final void handleGetConfig(String callbackId) {
    Logger.debug(
        TAG,
        "<getConfig> start");

    final String config = configLoader.loadConfig(callbackId);

    executor.execute(
        new Runnable() {
          @Override
          public void run() {
            identityProvider.evaluateJavascript(
                webView,
                config,
                new ValueCallback<String>() {
                  @Override
                  public void onReceiveValue(String value) {
                    Logger.debug(
                        TAG,
                        "<getConfig> <onReceiveValue> evaluate javascript identity: %s, result: %s",
                        identityProvider.identify(webView),
                        value);
                  }
                });
          }
        });
  }

  /**
   * The provider records the callback first, and only then is the config script loaded and queued
   * for the WebView.
   */
  public final void handleCallbackRequest(String callbackId) {
    configProvider.processCallback(callbackId);
    handleGetConfig(callbackId);
  }
}
