/*
 * Holds the SDK's configuration and its last-known session, user, view and network values in one
 * shared instance that callers reach through getInstance. Most members are plain getters and
 * setters. A few do work: setEndpoint reduces an endpoint string to its host, setLogLevel also
 * pushes the level into Logger, the map methods merge or replace user and property data, and the
 * two Str methods serialise those maps to JSON text. getAppVersion needs context to be set before
 * its first call.
 */
package com.tordenix.rum.android.sdk.config;

import android.content.Context;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.core.EventListener;
import com.tordenix.rum.android.sdk.core.Transport;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.util.AppInfoUtils;
import com.tordenix.rum.android.sdk.util.JsonUtils;
import com.tordenix.rum.logger.LoggerLevelEnum;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

public class Options {

    /**
     * Holder-class idiom: INSTANCE is built when this nested class is first initialised, which the
     * JVM does once under its own lock. The public constructor can still make other Options
     * objects, and those share no state with INSTANCE.
     */
    public static class InstanceHolder {
        public static final Options INSTANCE = new Options();

        public static Options getInstance() {
            return INSTANCE;
        }
    }

    public String deviceId;
    public String lastNetIp;
    public String lastNetModel;
    public String serviceId;
    public String channel;
    public String framework;
    public String packageName;
    /**
     * Defaults to "android"; only setPlatform changes it.
     */
    public String platform = "android";
    public String workspace;
    public String sessionId;
    public String lastViewName;
    public String appVersion;
    public String lastUserId;
    public String lastUserName;
    public String lastUserTags;
    public String lastViewId;
    public String environment;
    public String lastSessionId;
    public String host;
    public String userId;
    /**
     * FragmentCaptureService casts this to Application, so it must hold the Application object
     * itself rather than an Activity or another Context.
     */
    public Context context;
    public String lastProperties;
    public boolean debug = false;
    /**
     * Defaults to false until setEnabled is called.
     */
    public boolean enabled;
    public LoggerLevelEnum logLevel;
    /**
     * Created lazily as a LinkedHashMap, so entries keep insertion order when serialised.
     */
    public Map<String, Object> userExtraInfo;
    /**
     * Either a HashMap created by addProperties or the caller's own map stored by setProperties.
     */
    public Map<String, Object> properties;
    public Transport transport;
    public EventListener eventListener;
    public String userName;


    public String getUserName() {
        return userName;
    }

    public Transport getTransport() {
        return transport;
    }

    public String getWorkspace() {
        return workspace;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getChannel() {
        return channel;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPlatform() {
        return platform;
    }

    public String getAppVersion() {
        // The app version is computed once from the context and cached; an empty or null version
        // triggers the lookup again, so context must be set first.
        if (TextUtils.isEmpty(appVersion)) {
            appVersion = AppInfoUtils.getAppVersion(this.context);
        }
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getHost() {
        return host;
    }

    public String getEnvironment() {
        return environment;
    }

    public Options() {
    }

    public static Options getInstance() {
        return InstanceHolder.getInstance();
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }


    public void setEndpoint(String endpoint) {
        if (TextUtils.isEmpty(endpoint)) {
            Logger.error("Options", "setEndpoint error: endpoint is null or empty");
            return;
        }

        try {
            // The trailing .* is needed because matches() must cover the whole string, not just
            // its start.
            if (!endpoint.matches("^(http://|https://).*")) {
                endpoint = "https://" + endpoint;
            }
            URL url = new URL(endpoint);
            String domain = url.getHost();
            if (TextUtils.isEmpty(domain)) {
                Logger.error("Options", "setEndpoint error: invalid domain in URL: " + endpoint);
                return;
            }
            this.host = domain;
        } catch (MalformedURLException e) {
            Logger.error("Options", "setEndpoint error: malformed URL: " + endpoint, e);
        } catch (Exception e) {
            Logger.error("Options", "setEndpoint unexpected error: " + endpoint, e);
        }
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }


    public void setLastNetIp(String lastNetIp) {
        this.lastNetIp = lastNetIp;
    }

    public void setLastNetModel(String lastNetModel) {
        this.lastNetModel = lastNetModel;
    }

    public void setLastProperties(String lastProperties) {
        this.lastProperties = lastProperties;
    }

    public String getLastProperties() {
        return lastProperties;
    }

    public void setLastSessionId(String lastSessionId) {
        this.lastSessionId = lastSessionId;
    }

    public String getLastSessionId() {
        return lastSessionId;
    }

    public String getLastNetIp() {
        return lastNetIp;
    }

    public String getLastNetModel() {
        return lastNetModel;
    }

    public String getLastUserId() {
        return lastUserId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setFramework(String framework) {
        this.framework = framework;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLastUserName() {
        return lastUserName;
    }

    public String getLastUserTags() {
        return lastUserTags;
    }

    public String getLastViewId() {
        return lastViewId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public LoggerLevelEnum getLogLevel() {
        return logLevel;
    }

    public Map<String, Object> getProperties() {
        return this.properties;
    }

    /**
     * Assigning the field alone would not change logging; the Logger call makes the new level take
     * effect for all later log calls.
     */
    public void setLogLevel(LoggerLevelEnum logLevel) {
        this.logLevel = logLevel;
        Logger.setLevel(this.logLevel);
    }


    public void setLastUserId(String lastUserId) {
        this.lastUserId = lastUserId;
    }

    public void setLastUserName(String lastUserName) {
        this.lastUserName = lastUserName;
    }

    public void setLastUserTags(String lastUserTags) {
        this.lastUserTags = lastUserTags;
    }

    public void setLastViewId(String lastViewId) {
        this.lastViewId = lastViewId;
    }

    public void setLastViewName(String lastViewName) {
        this.lastViewName = lastViewName;
    }

    /**
     * Merges into the existing map, so later keys overwrite earlier ones and keys not passed keep
     * their values. A null argument is ignored and does not create the map.
     */
    public void addUserExtraInfo(Map<String, Object> userExtraInfo) {
        if (userExtraInfo == null) {
            return;
        }
        if (this.userExtraInfo == null) {
            this.userExtraInfo = new LinkedHashMap();
        }
        this.userExtraInfo.putAll(userExtraInfo);
    }

    /**
     * The map is created even when the argument is null. Entries are merged into whatever map is
     * current, which after setProperties is the caller's own map, so that map gets the new entries
     * too.
     */
    public void addProperties(Map<String, Object> properties) {
        if (this.properties == null) {
            this.properties = new HashMap<>();
        }
        if (null != properties) {
            this.properties.putAll(properties);
        }
    }

    /**
     * Stores the reference, not a copy, so later changes the caller makes to the map show up here.
     * Null is ignored, so properties cannot be cleared by passing null.
     */
    public void setProperties(Map<String, Object> properties) {
        if (null != properties) {
            this.properties = properties;
        }
    }

    /**
     * Replaces all entries but keeps this object's own LinkedHashMap. Entries are copied in, so
     * later changes to the argument do not show up here. Null leaves the current info untouched.
     */
    public void setUserExtraInfo(Map<String, Object> userExtraInfo) {
        if (userExtraInfo == null) {
            return;
        }
        if (this.userExtraInfo == null) {
            this.userExtraInfo = new LinkedHashMap();
        }
        this.userExtraInfo.clear();
        this.userExtraInfo.putAll(userExtraInfo);
    }


    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getLastViewName() {
        return lastViewName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    /**
     * Returns null both when no info was ever set and when serialisation fails; only the failure
     * case is logged.
     */
    public String getUserExtraInfoStr() {
        if (this.userExtraInfo == null) {
            return null;
        }

        try {
            return JsonUtils.toJsonObject(this.userExtraInfo).toString();
        } catch (JSONException jsonException) {
            Logger.error("Options", "getUserExtraInfoStr JSONException " + jsonException.getMessage());
            return null;
        }
    }

    /**
     * Same contract as getUserExtraInfoStr, applied to properties.
     */
    public String getPropertiesStr() {
        if (this.properties == null) {
            return null;
        }

        try {
            return JsonUtils.toJsonObject(this.properties).toString();
        } catch (JSONException jsonException) {
            Logger.error("Options", "getPropertiesStr JSONException " + jsonException.getMessage());
            return null;
        }
    }

    public String getUserId() {
        return userId;
    }
}
