/*
 * Bridges a native recording engine to a Capacitor web layer. Plugin methods take JavaScript
 * calls, check microphone permission where needed, and run the slower engine work (start, stop,
 * recover, resume, upload) on short-lived threads. Each call is resolved or rejected with the
 * engine's JSON. The plugin registers itself as the engine's listener and passes on engine
 * callbacks, keep-alive notification actions and connectivity changes as events through
 * notifyListeners. load must run before the other methods, because it sets the engine, the
 * listener, the action sink and the network callback they rely on; handleOnDestroy removes those
 * hooks again.
 */
package com.jalmera.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Base64;
import android.util.Log;

import com.tordenix.rum.android.sdk.track.TrackInstrument;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "RecordingBridge",
    permissions = {
        @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone"),
        // 日历权限：仅 addToCalendar 使用。
        @Permission(strings = { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }, alias = "calendar"),
        // 通知权限。
        @Permission(strings = { Manifest.permission.POST_NOTIFICATIONS }, alias = "notifications")
    }
)
public class RecordingBridgePlugin extends Plugin implements NativeRecordingEngine.Listener {
    // Must match the alias in the microphone @Permission annotation above, since permission state
    // and requests look the alias up by this string.
    static final String PERMISSION_MIC = "microphone";
    private static final String TAG = "RecordingBridge";
    // Per plugin instance; once set, ensureNotificationPermission never asks again, even if the
    // user dismissed the prompt.
    private boolean notifPermAsked = false;
    // Must match the alias of the notifications @Permission annotation.
    static final String PERMISSION_NOTIF = "notifications";

    private NativeRecordingEngine engine;
    private ConnectivityManager connectivityManager;
    // Holds the registered callback, or null when registration failed or after handleOnDestroy, so
    // that unregistering is only tried for a live registration.
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void load() {
        // Every later method dereferences engine without a null check, so they all depend on load
        // having run first.
        engine = NativeRecordingEngine.get(getContext());
        // From here on, engine callbacks such as onLevel and onStateChanged arrive on this plugin
        // until handleOnDestroy clears the listener.
        engine.setListener(this);
        // 把保活通知按钮动作桥回此插件；有 Activity 时切到 UI 线程通知。
        RecordingKeepAliveService.setActionSink(action -> {
            // Maps the three known action constants to the event names mark, pause and finish; any
            // other action leaves evt empty and is dropped.
            String evt = "";
            if (RecordingKeepAliveService.ACTION_MARK.equals(action)) evt = "mark";
            else if (RecordingKeepAliveService.ACTION_PAUSE.equals(action)) evt = "pause";
            else if (RecordingKeepAliveService.ACTION_FINISH.equals(action)) evt = "finish";
            if (evt.isEmpty()) return;
            final JSObject data = new JSObject();
            data.put("action", evt);
            // Unlike the engine events further down, a recAction is still sent when there is no
            // Activity, only then without switching to the UI thread.
            Activity a = getActivity();
            if (a != null) {
                a.runOnUiThread(() -> notifyListeners("recAction", data, true));
            } else {
                notifyListeners("recAction", data, true);
            }
        });
        connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager no network callback is set up, so networkStatusChanged
        // never fires and isNetworkAvailable always reports false.
        if (connectivityManager == null) return;
        // Each callback sends only a trigger name; emitNetworkStatus then queries the current
        // active network rather than the Network argument it was given.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) { emitNetworkStatus("available"); }
            @Override
            public void onLost(Network network) { emitNetworkStatus("lost"); }
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) { emitNetworkStatus("capabilities_changed"); }
        };
        try {
            // Only networks that declare INTERNET capability wake these callbacks.
            NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
            connectivityManager.registerNetworkCallback(request, networkCallback);
        } catch (Exception e) {
            // 回调注册失败时不再发网络状态事件。
            Log.w(TAG, "network callback registration failed", e);
            networkCallback = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Detaching the listener stops engine callbacks from reaching a destroyed plugin; the
        // engine object itself is not stopped here.
        if (engine != null) engine.setListener(null);
        // 插件销毁时解绑全局 sink。
        RecordingKeepAliveService.setActionSink(null);
        if (connectivityManager != null && networkCallback != null) {
            try { connectivityManager.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
        }
        // Cleared even when unregistering threw, so a second destroy does not try it again.
        networkCallback = null;
    }

    // start, stop, pause, resume, recover and cancel are short aliases that forward the same call
    // to the longer-named methods.
    @PluginMethod
    public void start(PluginCall call) { startRecording(call); }

    @PluginMethod
    public void stop(PluginCall call) { stopRecording(call); }

    @PluginMethod
    public void pause(PluginCall call) { pauseRecording(call); }

    @PluginMethod
    public void resume(PluginCall call) { resumeRecording(call); }

    @PluginMethod
    public void recover(PluginCall call) { recoverRecording(call); }

    @PluginMethod
    public void cancel(PluginCall call) { cancelRecording(call); }

    @PluginMethod
    public void startRecording(PluginCall call) {
        // When permission is missing, the call is saved and Capacitor invokes startAfterPermission
        // after the user answers; the call string must equal that method's name.
        if (getPermissionState(PERMISSION_MIC) != PermissionState.GRANTED) {
            requestPermissionForAlias(PERMISSION_MIC, call, "startAfterPermission");
            return;
        }
        startInternal(call);
    }

    @PermissionCallback
    private void startAfterPermission(PluginCall call) {
        // Checks the permission again, because the callback runs whether the user granted or
        // denied it.
        if (getPermissionState(PERMISSION_MIC) != PermissionState.GRANTED) {
            call.reject("RECORD_AUDIO not granted", "PERM_DENIED");
            return;
        }
        startInternal(call);
    }

    /** 通知权限只申请一次；任何异常只记录日志，不影响开始录音。 */
    private void ensureNotificationPermission() {
        try {
            if (getPermissionState(PERMISSION_NOTIF) == PermissionState.GRANTED || notifPermAsked) return;
            notifPermAsked = true;
            requestPermissionForAlias(PERMISSION_NOTIF, null, "afterNotifPermission");
        } catch (Throwable t) {
            Log.w(TAG, "notification permission request skipped: " + t.getMessage());
        }
    }

    @PermissionCallback
    private void afterNotifPermission(PluginCall call) {
        // 仅记录结果供诊断。
        Log.i(TAG, "POST_NOTIFICATIONS = " + getPermissionState(PERMISSION_NOTIF));
    }

    private void startInternal(PluginCall call) {
        // The notification request runs on the calling thread before the worker starts, and it
        // never blocks or cancels the recording start.
        ensureNotificationPermission();
        // engine.start runs on its own thread, so the resolve or reject happens from that thread
        // once the engine returns its state JSON.
        new Thread(() -> {
            try {
                JSONObject state = engine.start();
                call.resolve(JSObject.fromJSONObject(state));
            } catch (Exception e) {
                Log.e(TAG, "startRecording failed", e);
                call.reject(e.getMessage(), "REC_START_FAILED", e);
            }
        }, "JalmeRaRecStart").start();
    }

    @PluginMethod
    public void stopRecording(PluginCall call) {
        // Stopping is done off the calling thread like starting; the engine's result JSON becomes
        // the resolved value.
        new Thread(() -> {
            try {
                JSONObject result = engine.stop();
                call.resolve(JSObject.fromJSONObject(result));
            } catch (Exception e) {
                Log.e(TAG, "stopRecording failed", e);
                call.reject(e.getMessage(), "REC_STOP_FAILED", e);
            }
        }, "JalmeRaRecStop").start();
    }

    @PluginMethod
    public void pauseRecording(PluginCall call) {
        // pause, resume, cancel, status and discard run inline on the calling thread, unlike start
        // and stop.
        try {
            JSObject ret = new JSObject();
            // ok carries the engine's boolean result, and status is read after the pause so it
            // reflects the new state.
            ret.put("ok", engine.pause());
            ret.put("status", engine.status());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage(), "REC_PAUSE_FAILED", e);
        }
    }

    @PluginMethod
    public void resumeRecording(PluginCall call) {
        try {
            JSObject ret = new JSObject();
            ret.put("ok", engine.resume());
            ret.put("status", engine.status());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage(), "REC_RESUME_FAILED", e);
        }
    }

    @PluginMethod
    public void cancelRecording(PluginCall call) {
        // No try/catch here: whatever engine.cancel throws propagates out of the plugin method
        // instead of being turned into a coded reject.
        JSObject ret = new JSObject();
        ret.put("ok", engine.cancel());
        call.resolve(ret);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        try {
            call.resolve(JSObject.fromJSONObject(engine.status()));
        } catch (Exception e) {
            call.reject(e.getMessage(), "REC_STATUS_FAILED", e);
        }
    }

    @PluginMethod
    public void listRecoverable(PluginCall call) {
        JSArray arr = new JSArray();
        // Converts each raw session record into camelCase fields; if one item throws it is skipped
        // and the rest are still returned.
        for (JSONObject s : engine.listRecoverable()) {
            try {
                JSObject item = new JSObject();
                item.put("id", s.optString("session_id"));
                item.put("state", s.optString("state"));
                item.put("startedAt", s.optLong("started_at_ms"));
                // Milliseconds become fractional seconds, e.g. 90500 ms gives durationSec 90.5.
                item.put("durationSec", engine.effectiveDurationMs(s) / 1000.0);
                // Segment count and size come from the engine by session id rather than from the
                // record itself.
                item.put("segmentCount", engine.effectiveSegmentCount(s.optString("session_id")));
                item.put("captureRecovered", s.optBoolean("capture_recovered", false));
                item.put("finalizeAttempts", s.optInt("finalize_attempts", 0));
                item.put("lastFinalizeError", s.optString("last_finalize_error", ""));
                item.put("sizeBytes", engine.outputSizeBytes(s.optString("session_id")));
                // 缺 peak_abs 字段时 qualityMetricsAvailable=false，
                // 不把缺字段的默认 0 当成"整段静音"。
                boolean metricsAvailable = s.has("peak_abs");
                item.put("qualityMetricsAvailable", metricsAvailable);
                if (metricsAvailable) {
                    int peakAbs = s.optInt("peak_abs", 0);
                    item.put("peakAbs", peakAbs);
                    item.put("rmsDb", s.optDouble("rms_db", -120.0));
                    // Traced: peak_abs 150 gives isSilent true, peak_abs 200 gives false; rmsDb
                    // falls back to -120.0 when rms_db is absent.
                    item.put("isSilent", peakAbs < 200);
                }
                arr.put(item);
            } catch (Exception ignored) {}
        }
        JSObject ret = new JSObject();
        ret.put("items", arr);
        call.resolve(ret);
    }

    @PluginMethod
    public void recoverRecording(PluginCall call) {
        // A missing id becomes the empty string and is passed to the engine as-is.
        String id = call.getString("id", "");
        new Thread(() -> {
            try {
                JSONObject result = engine.recover(id);
                call.resolve(JSObject.fromJSONObject(result));
            } catch (Exception e) {
                call.reject(e.getMessage(), "REC_RECOVERY_FAILED", e);
            }
        }, "JalmeRaRecRecover").start();
    }

    /**
     * Continue an interrupted recording. Requires the mic permission, same as
     * startRecording.
     */
    @PluginMethod
    public void resumeRecoverableRecording(PluginCall call) {
        // The id is read here for the granted path; after a permission prompt,
        // resumeAfterPermission reads it again from the saved call.
        String id = call.getString("id", "");
        if (getPermissionState(PERMISSION_MIC) != PermissionState.GRANTED) {
            requestPermissionForAlias(PERMISSION_MIC, call, "resumeAfterPermission");
            return;
        }
        resumeRecoverableInternal(call, id);
    }

    @PermissionCallback
    private void resumeAfterPermission(PluginCall call) {
        if (getPermissionState(PERMISSION_MIC) != PermissionState.GRANTED) {
            call.reject("RECORD_AUDIO not granted", "PERM_DENIED");
            return;
        }
        resumeRecoverableInternal(call, call.getString("id", ""));
    }

    private void resumeRecoverableInternal(PluginCall call, String id) {
        // Resuming a recoverable session starts capture again, so it runs on a worker thread just
        // like startRecording.
        new Thread(() -> {
            try {
                JSONObject result = engine.resumeRecoverable(id);
                call.resolve(JSObject.fromJSONObject(result));
            } catch (Exception e) {
                Log.e(TAG, "resumeRecoverableRecording failed", e);
                call.reject(e.getMessage(), "REC_RESUME_FAILED", e);
            }
        }, "JalmeRaRecResume").start();
    }

    @PluginMethod
    public void discardRecording(PluginCall call) {
        // Discard runs on the calling thread and reports only the engine's boolean.
        String id = call.getString("id", "");
        JSObject ret = new JSObject();
        ret.put("ok", engine.discard(id));
        call.resolve(ret);
    }

    @PluginMethod
    public void isNetworkAvailable(PluginCall call) {
        // Network available means the active network has INTERNET and VALIDATED capabilities; with
        // no manager or no active network the answer is false.
        Network active = connectivityManager == null ? null : connectivityManager.getActiveNetwork();
        NetworkCapabilities caps = active == null || connectivityManager == null
            ? null
            : connectivityManager.getNetworkCapabilities(active);
        boolean available = isValidated(caps);
        JSObject ret = new JSObject();
        ret.put("available", available);
        call.resolve(ret);
    }

    private boolean isValidated(NetworkCapabilities caps) {
        // INTERNET alone only declares an intended capability; VALIDATED is also required, so a
        // connected network that has not passed validation reports false.
        return caps != null
            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    // trigger names which callback fired (available, lost or capabilities_changed), while
    // available reflects the active network at the time of the query.
    private void emitNetworkStatus(String trigger) {
        try {
            Network active = connectivityManager == null ? null : connectivityManager.getActiveNetwork();
            NetworkCapabilities caps = active == null || connectivityManager == null
                ? null
                : connectivityManager.getNetworkCapabilities(active);
            JSObject ret = new JSObject();
            ret.put("available", isValidated(caps));
            ret.put("trigger", trigger);
            ret.put("timestampMs", System.currentTimeMillis());
            // Failures while building or sending the event are logged and swallowed, so the
            // connectivity callback never throws.
            notifyListeners("networkStatusChanged", ret, true);
        } catch (Exception e) {
            Log.w(TAG, "network status event failed", e);
        }
    }

    @PluginMethod
    public void uploadRecording(PluginCall call) {
        String id = call.getString("id", "");
        String url = call.getString("url", "");
        // headers and fields default to empty objects, so a call without them still uploads the
        // file with only the fixed headers.
        JSObject headers = call.getObject("headers", new JSObject());
        JSObject fields = call.getObject("fields", new JSObject());
        // The URL is checked on the calling thread before any thread or connection is created; a
        // rejected URL fails immediately with URL_BLOCKED.
        if (!isUploadUrlAllowed(url)) {
            call.reject("upload URL not allowed", "URL_BLOCKED");
            return;
        }
        new Thread(() -> {
            try {
                UploadResponse response = multipartUpload(url, engine.file(id), headers, fields);
                // Only a 2xx status marks the session uploaded; any other status still resolves,
                // with ok false and the server's status and body.
                if (response.status >= 200 && response.status < 300) {
                    engine.markUploaded(id);
                }
                JSObject ret = new JSObject();
                ret.put("ok", response.status >= 200 && response.status < 300);
                ret.put("status", response.status);
                ret.put("body", response.body);
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG, "uploadRecording failed", e);
                call.reject(e.getMessage(), "UPLOAD_FAILED", e);
            }
        }, "JalmeRaRecUpload").start();
    }

    // ── 前台服务保活 ──

    @PluginMethod
    public void startRecordingKeepAlive(PluginCall call) {
        try {
            // Failures starting the foreground service come back as a KEEPALIVE_START_FAILED
            // rejection rather than being swallowed.
            RecordingKeepAliveService.start(getContext());
            JSObject r = new JSObject();
            r.put("ok", true);
            call.resolve(r);
        } catch (Exception e) {
            call.reject(e.getMessage(), "KEEPALIVE_START_FAILED", e);
        }
    }

    /** 刷新通知（标题/文本）与计时开关。 */
    @PluginMethod
    public void updateRecordingKeepAlive(PluginCall call) {
        try {
            // title and text may be null when absent; ticking is true only when the call passes
            // boolean true, so a missing or false value turns the timer off.
            RecordingKeepAliveService.update(getContext(),
                call.getString("title"),
                call.getString("text"),
                Boolean.TRUE.equals(call.getBoolean("ticking", Boolean.FALSE)));
            JSObject r = new JSObject();
            r.put("ok", true);
            call.resolve(r);
        } catch (Exception e) {
            call.reject(e.getMessage(), "KEEPALIVE_UPDATE_FAILED", e);
        }
    }

    /** 在指定日期 9:00 写入一条 1 小时的日历事件；拒绝权限或异常时 ok=false。 */
    @PluginMethod
    public void addToCalendar(PluginCall call) {
        try {
            // Without permission the call is saved and calendarPermCallback finishes it; otherwise
            // the event is written here directly.
            if (!CalendarWriter.hasPermission(getContext())) {
                requestPermissionForAlias("calendar", call, "calendarPermCallback");
                return;
            }
            long id = CalendarWriter.addEventOnDate(getContext(),
                call.getString("title", ""), call.getString("date", ""));
            JSObject r = new JSObject();
            // A non-positive event id counts as failure; this method never rejects, so JavaScript
            // always gets an ok flag.
            r.put("ok", id > 0);
            call.resolve(r);
        } catch (Exception e) {
            JSObject r = new JSObject();
            r.put("ok", false);
            call.resolve(r);
        }
    }

    @PermissionCallback
    private void calendarPermCallback(PluginCall call) {
        // If permission is still denied, id is -1, so ok=false. As in addToCalendar, an exception
        // also gives ok=false.
        long id;
        try {
            // Permission is re-checked because the callback runs on deny as well as on grant.
            id = CalendarWriter.hasPermission(getContext())
                ? CalendarWriter.addEventOnDate(getContext(),
                    call.getString("title", ""), call.getString("date", "")) : -1;
        } catch (Exception e) {
            id = -1;
        }
        JSObject r = new JSObject();
        r.put("ok", id > 0);
        call.resolve(r);
    }

    /** 发出结果通知；异常时 ok=false。 */
    @PluginMethod
    public void notifyResult(PluginCall call) {
        try {
            ResultNotifier.notifyResult(getContext(),
                call.getString("recordId", ""), call.getString("title", ""),
                call.getInt("decisions", -1), call.getInt("todos", -1));
            JSObject r = new JSObject();
            r.put("ok", true);
            call.resolve(r);
        } catch (Exception e) {
            JSObject r = new JSObject();
            r.put("ok", false);
            call.resolve(r);
        }
    }

    @PluginMethod
    public void stopRecordingKeepAlive(PluginCall call) {
        try {
            RecordingKeepAliveService.stop(getContext());
            JSObject r = new JSObject();
            r.put("ok", true);
            call.resolve(r);
        } catch (Exception e) {
            call.reject(e.getMessage(), "KEEPALIVE_STOP_FAILED", e);
        }
    }

    @Override
    public void onLevel(float rms, float peak) {
        JSObject data = new JSObject();
        data.put("rms", rms);
        data.put("peak", peak);
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(() -> notifyListeners("level", data, true));
        }
    }

    @Override
    public void onPcm16k(byte[] pcm) {
        // Empty or null buffers produce no event.
        if (pcm == null || pcm.length == 0) return;
        JSObject data = new JSObject();
        // The reported sampleRate is the engine constant, not a value measured from this buffer.
        data.put("sampleRate", NativeRecordingEngine.PREFERRED_SAMPLE_RATE);
        // NO_WRAP keeps the Base64 text on a single line with no inserted line breaks.
        data.put("pcmBase64", Base64.encodeToString(pcm, Base64.NO_WRAP));
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(() -> notifyListeners("pcm16k", data, true));
        }
    }

    @Override
    public void onWarning(String code, String message) {
        JSObject data = new JSObject();
        data.put("code", code);
        data.put("message", message == null ? "" : message);
        Activity a = getActivity();
        if (a != null) a.runOnUiThread(() -> notifyListeners("warning", data, true));
    }

    @Override
    public void onStateChanged(JSONObject state) {
        final JSObject data;
        try {
            // If the state cannot be converted, the event is silently skipped.
            data = JSObject.fromJSONObject(state);
        } catch (Exception ignored) {
            return;
        }
        Activity a = getActivity();
        if (a != null) a.runOnUiThread(() -> notifyListeners("stateChanged", data, true));
    }

    @Override
    public void onSegmentClosed(JSONObject segment) {
        final JSObject data;
        try {
            // Same conversion rule as onStateChanged: an unconvertible segment produces no
            // segmentClosed event.
            data = JSObject.fromJSONObject(segment);
        } catch (Exception ignored) {
            return;
        }
        Activity a = getActivity();
        if (a != null) a.runOnUiThread(() -> notifyListeners("segmentClosed", data, true));
    }

    @Override
    public void onFatalError(String code, String message) {
        JSObject data = new JSObject();
        data.put("code", code);
        data.put("message", message == null ? "" : message);
        Activity a = getActivity();
        // Fatal errors use the same Activity rule, so with no Activity attached the error is not
        // delivered as an event.
        if (a != null) a.runOnUiThread(() -> notifyListeners("fatalError", data, true));
    }

    // Requires an https scheme and a host equal to one of two fixed domains or ending in a dot
    // plus one of them. Traced: a subdomain of either domain passes, a host that merely ends with
    // the domain name without the dot fails, and an http URL fails. A malformed URL throws inside
    // URI.create and yields false.
    static boolean isUploadUrlAllowed(String url) {
        try {
            URI uri = URI.create(url);
            if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
            String host = uri.getHost();
            if (host == null) return false;
            return "upload-gateway.example".equals(host)
                || host.endsWith(".upload-gateway.example")
                || "app-portal.example".equals(host)
                || host.endsWith(".app-portal.example");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 流式 multipart 上传：fields 作为普通字段写入，录音文件作为最后一个 part
     * 流式写出，不把整段录音读入内存。超时：20s 连接、180s 读、30min 总期限。
     */
    static final int UPLOAD_CONNECT_TIMEOUT_MS = 20_000;
    static final int UPLOAD_READ_TIMEOUT_MS = 180_000;
    // 30 × 60 × 1000 = 1,800,000 ms.
    static final long UPLOAD_TOTAL_TIMEOUT_MS = 30L * 60L * 1000L;

    private UploadResponse multipartUpload(String url, File file, JSObject headers, JSObject fields) throws Exception {
        // A random UUID with its dashes removed adds 32 hex characters, so the boundary is very
        // unlikely to occur inside the audio bytes or field values.
        String boundary = "----JalmeRa" + UUID.randomUUID().toString().replace("-", "");
        URL target = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) TrackInstrument.trackHttpUrlConnection(target.openConnection());
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(UPLOAD_READ_TIMEOUT_MS);
        // Chunked mode sends the body as it is written, without buffering it all to work out a
        // Content-Length, which keeps memory flat for long recordings.
        connection.setChunkedStreamingMode(32_768);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        java.util.Iterator<String> headerKeys = headers.keys();
        while (headerKeys.hasNext()) {
            String name = headerKeys.next();
            String value = headers.optString(name, "");
            // Only Authorization, X-App-Key and X-Request-Id (any case) with non-empty values are
            // copied; e.g. a Cookie header is dropped, and a caller header may override Accept.
            if (!value.isEmpty() && isAllowedHeader(name)) connection.setRequestProperty(name, value);
        }

        final AtomicBoolean totalTimedOut = new AtomicBoolean(false);
        // A daemon timer, so it never keeps the process alive.
        java.util.Timer deadlineTimer = new java.util.Timer("JalmeRaUploadDeadline", true);
        deadlineTimer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                totalTimedOut.set(true);
                // Disconnecting from the timer thread makes a blocked write or read throw; the
                // flag lets the catch block tell this apart from an ordinary I/O error.
                connection.disconnect();
            }
        }, UPLOAD_TOTAL_TIMEOUT_MS);
        try {
            byte[] lineBreak = "\r\n".getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                java.util.Iterator<String> fieldKeys = fields.keys();
                while (fieldKeys.hasNext()) {
                    String name = fieldKeys.next();
                    // Names must be 1–64 letters, digits, underscores or hyphens; e.g. meeting_id
                    // is sent, while a name with a space or quote is skipped so it cannot break
                    // the Content-Disposition header.
                    if (!name.matches("[A-Za-z0-9_-]{1,64}")) continue; // 跳过不合规的字段名
                    // Each field part is a boundary line, a Content-Disposition header, a blank
                    // line, the value, then CRLF.
                    writeUtf8(output, "--" + boundary + "\r\n");
                    writeUtf8(output, "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
                    writeUtf8(output, fields.optString(name, ""));
                    output.write(lineBreak);
                }
                // The part's file name and type follow the file's extension: .m4a is sent as
                // audio/mp4, and any other name as audio/wav.
                boolean isMp4 = file.getName().endsWith(".m4a");
                String fileName = isMp4 ? "recording.m4a" : "recording.wav";
                String contentType = isMp4 ? "audio/mp4" : "audio/wav";
                writeUtf8(output, "--" + boundary + "\r\n");
                writeUtf8(output, "Content-Disposition: form-data; name=\"audio\"; filename=\"" + fileName + "\"\r\n");
                writeUtf8(output, "Content-Type: " + contentType + "\r\n\r\n");
                byte[] buffer = new byte[32_768];
                try (FileInputStream input = new FileInputStream(file)) {
                    int read;
                    // Copies 32 KiB at a time until end of stream, so the file is never fully in
                    // memory.
                    while ((read = input.read(buffer)) >= 0) {
                        if (read > 0) output.write(buffer, 0, read);
                    }
                }
                output.write(lineBreak);
                // The closing boundary carries a trailing "--", which ends the multipart body; it
                // is written after the file part, so the audio is always the last part.
                writeUtf8(output, "--" + boundary + "--\r\n");
                output.flush();
            }

            // getResponseCode is only reached after the output stream is closed, so the whole body
            // has been sent before the status is read.
            int status = connection.getResponseCode();
            // Non-2xx responses are read from the error stream, which may be null, in which case
            // the body stays empty.
            java.io.InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder body = new StringBuilder();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    char[] chars = new char[4096];
                    int read;
                    // Reading stops once the text held reaches 2,097,152 characters, so an
                    // oversized response body is cut short instead of being read in full.
                    while ((read = reader.read(chars)) >= 0 && body.length() < 2_097_152) {
                        if (read > 0) body.append(chars, 0, read);
                    }
                }
            }
            return new UploadResponse(status, body.toString());
        } catch (Exception e) {
            // When the deadline fired, the original exception is wrapped as the cause of a
            // SocketTimeoutException that names the 1,800,000 ms limit.
            if (totalTimedOut.get()) {
                SocketTimeoutException timeout = new SocketTimeoutException(
                    "recording upload exceeded " + UPLOAD_TOTAL_TIMEOUT_MS + "ms"
                );
                timeout.initCause(e);
                throw timeout;
            }
            throw e;
        } finally {
            // Runs on success, error and timeout alike, cancelling a pending deadline and
            // releasing the connection.
            deadlineTimer.cancel();
            connection.disconnect();
        }
    }

    private boolean isAllowedHeader(String name) {
        return "Authorization".equalsIgnoreCase(name)
            || "X-App-Key".equalsIgnoreCase(name)
            || "X-Request-Id".equalsIgnoreCase(name);
    }

    // All multipart headers and field values are written as UTF-8 bytes.
    private void writeUtf8(OutputStream output, String value) throws Exception {
        output.write(value.getBytes(StandardCharsets.UTF_8));
    }

    // Holds the HTTP status and the possibly truncated response text for uploadRecording to turn
    // into a result.
    private static final class UploadResponse {
        final int status;
        final String body;

        UploadResponse(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
