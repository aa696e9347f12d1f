/*
 * Validates the start arguments and loads the previous session's user and view data from
 * per-service SharedPreferences. It then initializes telemetry and remote configuration, and makes
 * every report call depend on a started flag. Two process-wide flags form a one-way lifecycle:
 * start sets sdkStarted only after all steps succeed, and stop clears it and sets sdkStopped,
 * after which start refuses to run. The shared Options object in config is written by start and by
 * setters that may run before start. The user and property setters also mirror their values into
 * the SharedPreferences file that start reads. The report methods build attribute maps for
 * OtelManager, CustomSetting or ViewManager, and drop the call with a warning while the SDK is not
 * active.
 */
package com.tordenix.rum.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.tordenix.rum.android.sdk.core.ConfigChangeListener;
import com.tordenix.rum.android.sdk.text.MessageBuilder;
import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.time.TimeUtils;
import com.tordenix.rum.android.sdk.configmodel.ConfigResult;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.device.DeviceIdProvider;
import com.tordenix.rum.android.sdk.util.AppContextProvider;
import com.tordenix.rum.android.sdk.util.AppInfoUtils;
import com.tordenix.rum.android.sdk.util.JsonUtils;
import com.tordenix.rum.android.sdk.util.ProcessUtils;
import com.tordenix.rum.android.sdk.util.StringParser;
import com.tordenix.rum.android.sdk.util.ThrowableUtils;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.capture.custom.CustomSetting;
import com.tordenix.rum.capture.view.ViewManager;
import com.tordenix.rum.config.ConfigManager;
import com.tordenix.rum.logger.LoggerLevelEnum;
import com.tordenix.rum.producer.LogProducerException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AlibabaCloudRum {
    public static final String TAG = "AlibabaCloudRum";
    /**
     * Set true only at the very end of a successful start and cleared by stop; isSDKActive reads
     * it, so all report methods do nothing until start has completed.
     */
    public static final AtomicBoolean sdkStarted = new AtomicBoolean(false);
    /**
     * Once stop sets it, nothing here clears it again, so a stopped SDK cannot be started again in
     * the same process.
     */
    public static final AtomicBoolean sdkStopped = new AtomicBoolean(false);
    /**
     * Shared by every method below; setters can fill it before start, and start both reads from it
     * and overwrites several of its fields.
     */
    public static final Options config = Options.InstanceHolder.getInstance();
    /**
     * Initialized by start with config, then handed to ConfigManager.init and to the
     * ConfigChangeListener.
     */
    public static final OtelManager telemetry = new OtelManager();

    /**
     * Uses the context from AppContextProvider; if that is null, the overload below logs an error
     * and returns.
     */
    public static void start(String endpoint, String serviceId) {
        start(AppContextProvider.getContext(), endpoint, serviceId);
    }

    /**
     * Each step returns early on its first failure with sdkStarted still false, so a failed start
     * can be retried. Values already written into config by that point (service id, endpoint,
     * context, platform, last-session data) stay as they are.
     */
    public static void start(Context context, String endpoint, String serviceId) {
        Logger.debug(TAG, "AlibabaCloudRum start");
        if (sdkStarted.get()) {
            Logger.error(TAG, "rum has been initialized!");
            return;
        }
        if (sdkStopped.get()) {
            Logger.error(TAG, "rum has been stopped!");
            return;
        }
        if (context == null) {
            Logger.error(TAG, "context must not be null!");
            return;
        }
        // Keeps the application context instead of an Activity, so the context stored in config
        // does not hold a short-lived component.
        context = context.getApplicationContext();

        // 校验当前所在的进程是否主进程，如果非主进程则不初始化
        if (!ProcessUtils.isMainProcess(context, context.getPackageName())) {
            Logger.error(TAG, "rum should be initialized only in the main process!");
            return;
        }

        // check endpoint
        if (TextUtils.isEmpty(endpoint)) {
            Logger.error(TAG, "endpoint must not be null or empty!");
            return;
        }

        // check service id
        config.setServiceId(serviceId);
        // Must run after setServiceId because the check reads the service id back from config; it
        // also needs a workspace, which only setWorkspace supplies, so setWorkspace has to be
        // called before start.
        if (!isValidServiceId()) {
            Logger.error(TAG, "serviceId and workspace must not be null or empty or invalid!");
            return;
        }

        config.setEndpoint(endpoint);
        // The host is read back from config after setEndpoint, so an endpoint that is not empty
        // but leaves the host empty still stops start here.
        if (TextUtils.isEmpty(config.getHost())) {
            Logger.error(TAG, "endpoint must not be invalid!");
            return;
        }

        config.setContext(context);
        // Session id and platform come from the context; the platform is then replaced by the
        // literal "flutter" when the plugin class can be loaded.
        config.setSessionId(AppInfoUtils.getSessionId(context));
        config.setPlatform(AppInfoUtils.getPlatform(context));
        if (isFlutterSupported()) {
            config.setPlatform("flutter");
        }
        // The file name is the service id plus "_rum", e.g. service id "shop" gives "shop_rum";
        // the setters below write user.name, user.tags and properties to a file named the same
        // way.
        SharedPreferences mLastSessionInfo = context.getSharedPreferences(
                config.getServiceId() + "_rum", Context.MODE_PRIVATE);
        // Each key defaults to null when absent, so on a first launch every last-session field in
        // config is null.
        if (mLastSessionInfo != null) {
            config.setLastViewId(mLastSessionInfo.getString("view.id", null));
            config.setLastViewName(mLastSessionInfo.getString("view.name", null));
            config.setLastSessionId(mLastSessionInfo.getString("session.id", null));
            config.setLastUserId(mLastSessionInfo.getString("user.id", null));
            config.setLastUserName(mLastSessionInfo.getString("user.name", null));
            config.setLastUserTags(mLastSessionInfo.getString("user.tags", null));
            config.setLastNetIp(mLastSessionInfo.getString("net.ip", null));
            config.setLastNetModel(mLastSessionInfo.getString("net.model", null));
            config.setLastProperties(mLastSessionInfo.getString("properties", null));
        }
        Logger.verbose(TAG, "lastSession :%s, lastViewId : %s, lastViewName : %s," +
                        " lastUserId : %s, lastUserName : %s, lastUserTags : %s",
                config.getLastSessionId(), config.getLastViewId(), config.getLastViewName(),
                config.getLastUserId(), config.getLastUserName(), config.getLastUserTags());
        // Telemetry must be ready before ConfigManager.init, which receives it; an init failure
        // ends start.
        try {
            telemetry.init(config); // 初始化 Otel
        } catch (LogProducerException e) {
            Logger.error(TAG, MessageBuilder.create("sOtel init error : ").append(e.getMessage()).toString());
            return;
        }

        ConfigManager sConfigManager = ConfigManager.getInstance();
        try {
            // Any exception from config init is caught and only its message is logged before
            // returning.
            sConfigManager.init(config, telemetry); // 初始化 配置相关内容
        } catch (Exception e) {
            Logger.error(TAG, MessageBuilder.create("config init error : ").append(e.getMessage()).toString());
            return;
        }
        // The returned ConfigResult becomes both the event listener and the source of the initial
        // enabled flag; a null result ends start.
        ConfigResult config_result = sConfigManager.start(); // 开启 配置
        if (config_result == null) {
            Logger.error(TAG, "config must not be null!");
            return;
        }
        config.setEventListener(config_result);
        config.setEnabled(config_result.isEnabled());

        // The listener is registered with ConfigManager before its own start call, so later
        // configuration changes reach it together with config and telemetry.
        ConfigChangeListener configChangeListener = new ConfigChangeListener(config, telemetry);
        sConfigManager.registerConfigChanged(configChangeListener);
        configChangeListener.start();

        // Set last, after every step above succeeded; this is what lets the report methods accept
        // calls.
        sdkStarted.set(true);
        Logger.info(TAG, "rum init success");
    }

    /**
     * Works only after a successful start and only once. It stops ConfigChangeListener.INSTANCE,
     * disables config and flips both flags, so start and every report method reject later calls.
     */
    public static void stop() {
        if (!sdkStarted.get()) {
            Logger.error(TAG, "rum sdk not started");
            return;
        }
        if (sdkStopped.get()) {
            Logger.error(TAG, "rum sdk has been stopped");
            return;
        }
        ConfigChangeListener.INSTANCE.stop();
        config.setEnabled(false);
        config.setDebug(true);

        sdkStarted.set(false);
        sdkStopped.set(true);
    }

    /******************************************* Config API ************************************************/

    public static void setUserName(String userName) {
        // Falls back to AppContextProvider when start has not stored a context, so this works
        // before start; with no context at all, not even config is updated.
        Context context = getContext();
        if (context == null) {
            return;
        }
        config.setUserName(userName);
        // The file name uses the service id current at this call, so a value saved before
        // setServiceId lands in a different file than the one start reads.
        SharedPreferences mLastSessionInfo = context.getSharedPreferences(
                config.getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (mLastSessionInfo != null) {
            SharedPreferences.Editor editor = mLastSessionInfo.edit();
            editor.putString("user.name", config.getUserName());
            editor.apply();
        }
    }

    /**
     * Replaces the user extra info and persists config's string form of it under user.tags, the
     * key start loads as the last user tags.
     */
    public static void setUserExtraInfo(Map<String, Object> userExtraInfo) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        config.setUserExtraInfo(userExtraInfo);
        SharedPreferences mLastSessionInfo = context.getSharedPreferences(
                config.getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (mLastSessionInfo != null) {
            SharedPreferences.Editor editor = mLastSessionInfo.edit();
            editor.putString("user.tags", config.getUserExtraInfoStr());
            editor.apply();
        }
    }

    /**
     * Adds through config.addUserExtraInfo, then overwrites user.tags with the whole string config
     * returns afterwards, not just the new entries.
     */
    public static void addUserExtraInfo(Map<String, Object> userExtraInfo) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        config.addUserExtraInfo(userExtraInfo);
        SharedPreferences mLastSessionInfo = context.getSharedPreferences(
                config.getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (mLastSessionInfo != null) {
            SharedPreferences.Editor editor = mLastSessionInfo.edit();
            editor.putString("user.tags", config.getUserExtraInfoStr());
            editor.apply();
        }
    }

    /**
     * Replaces the custom properties and stores config.getPropertiesStr under properties, which
     * start reads back as the last properties.
     */
    public static void setExtraInfo(Map<String, Object> extraInfo) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        config.setProperties(extraInfo);
        SharedPreferences mLastSessionInfo = context.getSharedPreferences(
                config.getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (mLastSessionInfo != null) {
            SharedPreferences.Editor editor = mLastSessionInfo.edit();
            editor.putString("properties", config.getPropertiesStr());
            editor.apply();
        }
    }

    /**
     * Same flow as setExtraInfo but through addProperties; what is persisted is the full
     * properties string config returns after the add.
     */
    public static void addExtraInfo(Map<String, Object> extraInfo) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        config.addProperties(extraInfo);
        SharedPreferences mLastSessionInfo = context.getSharedPreferences(
                config.getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (mLastSessionInfo != null) {
            SharedPreferences.Editor editor = mLastSessionInfo.edit();
            editor.putString("properties", config.getPropertiesStr());
            editor.apply();
        }
    }

    // 设置应用频道
    public static void setAppChannel(String channel) {
        config.setChannel(channel);
    }

    // 设置应用框架
    public static void setAppFramework(String framework) {
        config.setFramework(framework);
    }

    // 设置应用版本号
    public static void setAppVersion(String version) {
        config.setAppVersion(version);
    }

    // 设置工作空间
    public static void setWorkspace(String workspace) {
        // Must be called before start, since isValidServiceId rejects a null or empty workspace.
        config.setWorkspace(workspace);
    }

    // 设置当前服务名称
    public static void setServiceId(String serviceId) {
        // Optional before start, because start overwrites the service id with its own argument.
        config.setServiceId(serviceId);
    }

    // 设置日志等级
    public static void setDebuggable(boolean enable) {
        // Enabled selects the verbose level and disabled the info level.
        config.setLogLevel(enable ? LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE : LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO);
    }

    // 设置当前环境
    public static void setEnvironment(String environment) {
        config.setEnvironment(environment);
    }

    /**
     * Returns the explicitly set id if there is one, and otherwise the id from DeviceIdProvider's
     * generator. Returns null while config holds no context, as before start stores one.
     */
    public static String getDeviceId() {
        if (config != null && config.getContext() != null) {
            if (config.getDeviceId() != null) {
                return config.getDeviceId();
            } else {
                return DeviceIdProvider.of(config.getContext()).getIdGenerator().getDeviceId();
            }
        }
        return null;
    }

    /**
     * Stored as given; setting null makes getDeviceId fall back to the generator.
     */
    public static void setDeviceId(String deviceId) {
        if (config != null) {
            config.setDeviceId(deviceId);
        }
    }

    /**
     * Returns an immutable empty map while inactive instead of null, so callers can iterate
     * without a null check.
     */
    public static Map<String, Object> getNetworkTraceConfig() {
        if (!isSDKActive()) {
            Logger.warn("AlibabaCloudRUM", "<getNetworkTraceConfig> SDK is not started or has been stopped");
            return Collections.emptyMap();
        }
        ConfigManager sConfigManager = ConfigManager.getInstance();
        return sConfigManager.getNetworkTraceConfig();
    }

    /******************************************* Report API ************************************************/

    public static void setCustomException(Throwable throwable) {
        if (!isSDKActive()) {
            Logger.warn("AlibabaCloudRUM", "<setCustomException> SDK is not started or has been stopped");
            return;
        }
        // ThrowableUtils.getMessage supplies both name and reason, and the stack trace string
        // becomes the info.
        CustomSetting.reportCustomException(ThrowableUtils.getMessage(throwable), ThrowableUtils.getMessage(throwable), ThrowableUtils.getStackTraceString(throwable));
    }

    public static void setCustomException(String name, String reason, String info) {
        if (!isSDKActive()) {
            Logger.warn("AlibabaCloudRUM", "<setCustomException> SDK is not started or has been stopped");
            return;
        }
        CustomSetting.reportCustomException(name, reason, info);
    }

    /**
     * Arguments go to CustomSetting unchanged; none is checked here.
     */
    public static void setCustomLog(String name, String level, String tags, String content, Map<String, Object> attrs) {
        if (!isSDKActive()) {
            Logger.warn("AlibabaCloudRUM", "<setCustomLog> SDK is not started or has been stopped");
            return;
        }
        CustomSetting.reportCustomLog(name, level, tags, content, attrs);
    }

    public static void setCustomEvent(String eventType, String level, String category, String content, Map<String, Object> attrs) {
        if (!isSDKActive()) {
            Logger.warn("AlibabaCloudRUM", "<setCustomEvent> SDK is not started or has been stopped");
            return;
        }
        CustomSetting.reportCustomEvent(eventType, level, category, content, attrs);
    }

    /**
     * Builds one resource event named after the URL path. The method defaults to GET, negative
     * size and times are clamped to zero, and resource.duration is the sum of the clamped times:
     * connect 30 and first byte -5 give 30. resource.success is 0 when parsing responseCode yields
     * the -1 default and 1 otherwise. Trace headers found in requestHeader add a trace id and
     * trace data.
     */
    public static void flutterReportResource(String url, String httpMethod, int connSpentTime, int firstByteTime, String contentType,
                                             long responseDataSize, String responseCode, String responseMessage, Map<String, Object> requestHeader, Map<String, Object> responseHeader) {
        if (!isSDKActive()) {
            Logger.warn("AlibabaCloudRUM", "<flutterReportResource> SDK is not started or has been stopped");
            return;
        }
        Logger.debug("AlibabaCloudRum", "<flutterReportResource> start");
        // An empty url would produce an event with an empty name and no domain, so it is rejected
        // before parsing.
        if (TextUtils.isEmpty(url)) {
            Logger.error("AlibabaCloudRum", "<flutterReportResource> url is null or empty");
            return;
        }
        Logger.debug("AlibabaCloudRUM", "<flutterReportResource> url: %s, method: %s, connectTime: %d, responseTime: %d, type: %s, responseDataSize: %d, errorCode: %s, errorMessage: %s, requestHeaders: %s, responseHeaders: %s",
                url, httpMethod, connSpentTime, firstByteTime, contentType, responseDataSize, responseCode, responseMessage, requestHeader, responseHeader);

        // Each URI part falls back to an empty string, so the path (event name and resource.name)
        // and the host (resource.domain) are never null.
        Uri uri = Uri.parse(url);
        String scheme = TextUtils.isEmpty(uri.getScheme()) ? "" : uri.getScheme();
        String path = TextUtils.isEmpty(uri.getEncodedPath()) ? "" : uri.getEncodedPath();
        String host = TextUtils.isEmpty(uri.getHost()) ? "" : uri.getHost();
        String fragment = TextUtils.isEmpty(uri.getFragment()) ? "" : uri.getFragment();
        String query = TextUtils.isEmpty(uri.getQuery()) ? "" : uri.getQuery();

        // create and report a resource event
        OtelManager.createEventWithAttributes(path, new HashMap<String, Object>() {
            {
                // 事件发生的时间
                put("timestamp", TimeUtils.now());
                // 事件类型
                put("event_type", "resource");
                // 资源的URL地址
                put("resource.url", url);
                // 最后一个路径
                put("resource.name", path);
                // host，不带路径
                put("resource.domain", host);
                // HTTP method
                put("resource.method", TextUtils.isEmpty(httpMethod) ? "GET" : httpMethod);
                // 资源类型
                put("resource.type", "api");
                // api是否请求成功
                put("resource.success", StringParser.parseInt(responseCode, -1) == -1 ? 0 : 1);
                // 响应数据大小，单位Byte
                put("resource.size", String.valueOf(Math.max(responseDataSize, 0)));
                // 连接耗时，单位ms
                put("resource.conntect_duration", String.valueOf(Math.max(connSpentTime, 0)));
                // 首包耗时，单位ms
                put("resource.first_byte.duration", String.valueOf(Math.max(firstByteTime, 0)));
                // 耗时，单位ms
                put("resource.duration", String.valueOf(Math.max(connSpentTime, 0) + Math.max(firstByteTime, 0)));
                // 错误信息
                put("resource.message", TextUtils.isEmpty(responseMessage) ? "" : responseMessage);
                // 状态码或错误码
                put("resource.status_code", TextUtils.isEmpty(responseCode) ? "" : responseCode);
                // 对链路头进行处理
                if (requestHeader != null && !requestHeader.isEmpty()){
                    Logger.debug("AlibabaCloudRum", "<flutterReportResource> process trace header start");
                    // Only the exact, case-sensitive keys traceparent, tracestate and sw8 are
                    // copied; entries with an empty key are skipped before the comparison.
                    Map<String, Object> tempHeaderMap = new HashMap<>();
                    String spanId = "";
                    for (Map.Entry<String, Object> entry : requestHeader.entrySet()) {
                        String key = entry.getKey();
                        if (TextUtils.isEmpty(key)){
                            continue;
                        }
                        if ("traceparent".equals(key) || "tracestate".equals(key) || "sw8".equals(key)) {
                            tempHeaderMap.put(key, entry.getValue());
                        }
                    }
                    // Nothing trace-related is added when none of the three keys was found.
                    if (!tempHeaderMap.isEmpty()){
                        // traceparent takes priority over sw8; values under these keys must be
                        // Strings, otherwise the cast throws.
                        String traceId_all = (String) tempHeaderMap.get("traceparent");
                        if (traceId_all != null) {
                            // For "00-abc-def-01" the split gives trace id "abc" and span id
                            // "def"; with fewer than three fields the whole header stays as trace
                            // id and the span id stays empty.
                            String[] formatArr = traceId_all.split("-");
                            if (formatArr.length >= 3) {
                                traceId_all = formatArr[1];
                                spanId = formatArr[2];
                            }
                        } else {
                            // For sw8 the second and third dash-separated fields are
                            // Base64-decoded into trace id and span id, with the same fallback
                            // when fewer than three fields exist.
                            traceId_all = (String) tempHeaderMap.get("sw8");
                            if (traceId_all != null) {
                                String[] formatArr = traceId_all.split("-");
                                if (formatArr.length >= 3) {
                                    traceId_all = new String(Base64.decode(formatArr[1], Base64.NO_WRAP));
                                    spanId = new String(Base64.decode(formatArr[2], Base64.NO_WRAP));
                                }
                            }
                        }
                        // When only tracestate was present, both lookups are null and
                        // resource.trace_id is put as null.
                        put("resource.trace_id", traceId_all);
                        // The copied headers, fixed sample 100, sampled true and the extracted
                        // span id are wrapped under a headers object and stored as a JSON string.
                        JSONObject headerJSONObject = new JSONObject(tempHeaderMap);
                        JsonUtils.put(headerJSONObject, "sample", 100);
                        JsonUtils.put(headerJSONObject, "sampled", Boolean.TRUE);
                        JsonUtils.put(headerJSONObject, "spanId", spanId);
                        JSONObject traceDataJsonObject = new JSONObject();
                        JsonUtils.put(traceDataJsonObject, "headers", headerJSONObject);
                        put("resource.trace_data", traceDataJsonObject.toString());
                        // times is always 1 for a resource that carried trace headers.
                        put("times", 1);
                    }
                    Logger.debug("AlibabaCloudRum", "<flutterReportResource> process trace header end");
                }
            }
        });
        Logger.debug("AlibabaCloudRum", "<flutterReportResource> end");
    }

    /**
     * Only the active check happens here; all view handling is left to ViewManager.
     */
    public static void flutterReportView(String id, int duration, boolean isFirstOpen, String name, String event) {
        if (!isSDKActive()) {
            Logger.warn("AlibabaCloudRUM", "<flutterReportView> SDK is not started or has been stopped");
            return;
        }

        ViewManager.Holder.INSTANCE.reportView(id, duration, isFirstOpen, name, event); // 产生页面数据
    }

    /**
     * Maps infoType to name, infoName to reason and attrs to info in setCustomException.
     */
    public static void flutterReportCustomException(String infoType, String infoName, String attrs) {
        if (!isSDKActive()) {
            Logger.warn("AlibabaCloudRUM", "<flutterReportCustomException> SDK is not started or has been stopped");
            return;
        }
        AlibabaCloudRum.setCustomException(infoType, infoName, attrs);
    }

    /**
     * Unlike the custom variant, this goes straight to CustomSetting.reportException.
     */
    public static void flutterReportException(String infoType, String infoName, String attrs) {
        if (!isSDKActive()) {
            Logger.warn("AlibabaCloudRUM", "<flutterReportException> SDK is not started or has been stopped");
            return;
        }
        CustomSetting.reportException(infoType, infoName, attrs);
    }

    /**
     * type and name must be non-empty, and name also becomes the event name; methodInfo is not
     * checked and is stored as given.
     */
    public static void flutterReportAction(String type, String name, String methodInfo) {
        if (!isSDKActive()) {
            Logger.warn("AlibabaCloudRUM", "<flutterReportAction> SDK is not started or has been stopped");
            return;
        }
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(name)) {
            Logger.error("AlibabaCloudRUM", "<flutterReportAction> type or name should not be null or empty");
            return;
        }
        Logger.debug("AlibabaCloudRum", "<flutterReportAction> start");
        // The attributes below go into a LinkedHashMap, so iteration keeps the order timestamp,
        // event_type, action.type, action.name, action.method_info.
        Logger.debug("AlibabaCloudRUM", "<flutterReportAction> type: %s, name: %s, info: %s", type, name, methodInfo);

        // 创建一个 action 事件并补充对应的字段内容
        OtelManager.createEventWithAttributes(name, new LinkedHashMap<String, Object>() {
            {
                // 事件发生的时间
                put("timestamp", TimeUtils.now());
                // 事件类型
                put("event_type", "action");
                // 用户操作类型
                put("action.type", type);
                // 用户操作名称
                put("action.name", name);
                // 方法信息
                put("action.method_info", methodInfo);
            }
        });

        Logger.debug("AlibabaCloudRum", "<flutterReportAction> end");
    }

    /**
     * Fails when the service id or workspace is null or empty. Otherwise fails when the service id
     * contains a backslash, slash, colon, asterisk, question mark, double quote, angle bracket or
     * vertical bar: "shop" passes, "shop/v2" fails. The workspace is not tested against the
     * pattern.
     */
    private static boolean isValidServiceId() {
        boolean isValid = true;
        if (config.getServiceId() == null || config.getServiceId().isEmpty() || config.getWorkspace() == null || config.getWorkspace().isEmpty()) {
            isValid = false;
        } else {
            Pattern pattern = Pattern.compile("[\\\\/:\\*?\"<>|]");
            isValid = !pattern.matcher(config.getServiceId()).find();
        }
        return isValid;
    }

    /**
     * Catching Throwable makes any failure to load the plugin class, including linkage errors,
     * count as not supported.
     */
    private static boolean isFlutterSupported() {
        try {
            Class.forName("com.tordenix.rum.flutter_plugin.AlibabaCloudRUMFlutterPlugin");
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Reads only sdkStarted, which stop clears, so this is false both before start and after stop.
     */
    private static boolean isSDKActive() {
        return sdkStarted.get();
    }

    /**
     * Prefers the context stored by start and otherwise uses AppContextProvider; callers do
     * nothing when the result is null.
     */
    private static Context getContext() {
        return config.getContext() == null ? AppContextProvider.getContext() : config.getContext();
    }
}
