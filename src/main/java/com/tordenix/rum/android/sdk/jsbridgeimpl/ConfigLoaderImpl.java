/*
 * Turns the current options and session id into a script that sets a global config object on the
 * page, and can also call the page's callback with that object.
 */
package com.tordenix.rum.android.sdk.jsbridgeimpl;

import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.jsbridge.ConfigLoader;
import com.tordenix.rum.android.sdk.session.SessionInfo;
import com.tordenix.rum.android.sdk.util.JsonUtils;

import org.json.JSONObject;

/**
 * The configuration goes to window.__TORDENIX_RUM_CONFIG__; with a callback id it is also passed
 * to window.__tordenixRumCallback(id, config).
 */
public class ConfigLoaderImpl implements ConfigLoader {
    public final Options options;

    public ConfigLoaderImpl(Options options) {
        this.options = options;
    }

    @Override
    public String loadConfig() {
        JSONObject config = new JSONObject();
        JsonUtils.put(config, "service_id", options.getServiceId());
        JsonUtils.put(config, "workspace", options.getWorkspace());
        JsonUtils.put(config, "session.id", SessionInfo.sessionId);
        JsonUtils.put(config, "user.id", options.getUserId());
        JsonUtils.put(config, "user.name", options.getUserName());
        // The JSON text is a valid JavaScript object literal, e.g.
        // window.__TORDENIX_RUM_CONFIG__={"service_id":"s1"};
        return "window.__TORDENIX_RUM_CONFIG__=" + config + ";";
    }

    @Override
    public String loadConfig(String callbackId) {
        // The && guard skips the call when the page has not defined the callback; quote turns the
        // id into an escaped JavaScript string literal.
        return loadConfig() + "window.__tordenixRumCallback&&window.__tordenixRumCallback("
                + JSONObject.quote(callbackId) + ",window.__TORDENIX_RUM_CONFIG__);";
    }
}
