/*
 * Bridges a JavaScript front end to a Bluetooth recording card through a Capacitor plugin named
 * "Pen". It scans for cards, connects, lists and pulls recordings, wraps their raw Opus data into
 * Ogg Opus files and hands them to the audio import queue. Transport callbacks arrive through the
 * listener built in load(). They update shared status fields under stateLock and emit "penState"
 * or "penScanResult" events, and the front end then reads the fields back through status().
 * Blocking work (listing, pulling, importing, ledger writes) runs on one worker thread, so those
 * tasks run one at a time in the order they were submitted. Live recordings stream Opus packets
 * into a decoder that sends PCM to the front end as "pcm16k" events; when the live transfer
 * completes it is imported using the parameters last set by standby().
 */
package com.jalmera.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Declares two permission aliases: Android 12 (API level S) and later need BLUETOOTH_SCAN and
 * BLUETOOTH_CONNECT, while earlier versions need fine location for BLE scanning. granted() and
 * requestBlePermission() pick the alias by Build.VERSION.SDK_INT.
 */
@CapacitorPlugin(
        name = "Pen",
        permissions = {
                @Permission(alias = PenPlugin.PERM_BLE, strings = {
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                }),
                @Permission(alias = PenPlugin.PERM_BLE_LEGACY, strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                }),
        }
)
public final class PenPlugin extends Plugin {

    // These strings must match the alias values in the annotation above, because
    // requestPermissionForAlias and getPermissionState look permissions up by alias.
    static final String PERM_BLE = "ble";
    static final String PERM_BLE_LEGACY = "bleLegacy";

    // A single thread runs every queued task in submission order, so list, sync, rename, forget,
    // pairing writes and live-recording imports never overlap with each other. handleOnDestroy
    // stops it with shutdownNow, which drops tasks still waiting in the queue.
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "JalmeRaPenWork")
    );

    private PenTransport client;
    private PenSyncStore ledger;
    private AudioImportStore imports;
    private AudioImportCredentialStore credentials;
    /** 实时录音的 Opus 解码器：收到首个音频包时创建，录音结束或中断时释放。 */
    private volatile PenOpusDecoder liveDecoder;

    // Guards the connection, progress, device-info, standby and pairing fields and the discovered
    // list, so that status() can copy them as one consistent snapshot.
    private final Object stateLock = new Object();
    // Starts as "idle" and afterwards holds whatever state string the transport reports. Only
    // "ready" and "disconnected" also change connectedAddress.
    private String connectionState = "idle";
    private String connectedAddress = "";
    private String lastError = "";
    private String syncingName = "";
    // syncReceived and syncTotal are byte counts for the item currently being pulled. syncDone and
    // syncTotalCount count the items handled by sync().
    private long syncReceived;
    private long syncTotal;
    private int syncDone;
    private int syncTotalCount;
    // Number reported by the transport's onEntries callback, passed through unchanged to list()
    // and status().
    private int skippedRecording;
    /** 进行中的实时录音。 */
    private String realtimeName = "";
    /** 录音会话种类（如 note 速记）。 */
    private String realtimeKind = "";
    private long realtimeReceived;
    /** 最近一次被中断的实时录音（仅存内存）。 */
    private String interruptedName = "";
    private long interruptedBytes;

    // 设备端信息——仅在固件上报时才驱动前端展示。
    private int devBattery = -1;       // -1=未上报
    // Like devBattery, -1 means not reported. status() exposes the storage figures only when
    // devStorageTotal is greater than zero.
    private long devStorageFree = -1;
    private long devStorageTotal = -1;
    private String devSerial = "";
    private String devFirmware = "";
    // Holds Status.state from the last successful queryStatus(); -1 until a query succeeds.
    private int deviceWifiState = -1;
    private int devicePendingCount;
    private long devicePendingBytes;

    // Scan results deduplicated by address and kept in order of first sighting. scan() clears the
    // list, and status() returns a copy of it.
    private final List<JSObject> discovered = new ArrayList<>();

    /** 待命时自动导入所用的参数与凭据，只存内存。 */
    private String standbyApiBase = "";
    // An empty token makes live-recording imports "staged" instead of "queued", and makes status()
    // report standby as false.
    private String standbyToken = "";
    private String standbyLanguage = "auto";
    private boolean standbySummary = true;

    // Cached copy of ledger.paired(), refreshed by loadPaired(). An empty address means no card is
    // paired, and status() then reports paired as null.
    private String pairedAddress = "";
    private String pairedName = "";
    private long pairedLastConnectedAt;

    @Override
    public void load() {
        // The ledger must exist before loadPaired() reads it. All three stores are also created
        // before the transport, so no callback can run against a missing store.
        ledger = new PenSyncStore(getContext());
        imports = new AudioImportStore(getContext());
        credentials = new AudioImportCredentialStore(getContext());
        loadPaired();
        client = buildTransport(new PenTransport.Listener() {
            @Override
            public void onScanResult(String address, String name, int rssi) {
                // The first sighting of an address wins: later results for the same address do not
                // update its name or RSSI, and they emit no event.
                synchronized (stateLock) {
                    for (JSObject existing : discovered) {
                        if (address.equals(existing.getString("address"))) {
                            return;
                        }
                    }
                    JSObject entry = new JSObject();
                    entry.put("address", address);
                    entry.put("name", name);
                    entry.put("rssi", rssi);
                    discovered.add(entry);
                }
                emit("penScanResult");
            }

            @Override
            public void onConnectionState(String state, String address) {
                // nameOf() walks the discovered list, so it runs inside the lock. It never returns
                // null, so every "ready" state records a pairing; the name is empty when the
                // address was not in the scan list.
                String connectedName = null;
                synchronized (stateLock) {
                    connectionState = state;
                    if ("ready".equals(state)) {
                        connectedAddress = address;
                        lastError = "";
                        connectedName = nameOf(address);
                    }
                    if ("disconnected".equals(state)) {
                        connectedAddress = "";
                    }
                }
                if (connectedName != null) {
                    notePaired(address, connectedName);
                }
                emit("penState");
            }

            @Override
            public void onEntries(List<PenProtocol.Entry> entries, int skipped) {
                // A new listing records the skipped count and clears any remembered interrupted
                // recording.
                synchronized (stateLock) {
                    skippedRecording = skipped;
                    interruptedName = "";
                    interruptedBytes = 0;
                }
            }

            @Override
            public void onRealtimeAudio(byte[] opusPacket) {
                // Reads the volatile field once into a local. If start() fails, this packet is
                // dropped and the field stays null, so the next packet tries to create a decoder
                // again.
                PenOpusDecoder dec = liveDecoder;
                if (dec == null) {
                    // 首个音频包到达时才创建解码器。
                    dec = new PenOpusDecoder((pcm, rate) -> emitPcm(pcm, rate));
                    if (!dec.start()) {
                        liveDecoder = null;
                        return;
                    }
                    liveDecoder = dec;
                }
                dec.feed(opusPacket);
            }

            @Override
            public void onTransferProgress(String name, long received, long total, boolean realtime, String kind) {
                synchronized (stateLock) {
                    // Progress on a live recording whose name differs from the remembered
                    // interrupted one clears that marker. Resuming the same name keeps it. For
                    // example, if "b" was interrupted, progress on "b" keeps the marker and
                    // progress on "c" clears it.
                    if (realtime) {
                        realtimeName = name;
                        realtimeReceived = received;
                        realtimeKind = kind == null ? "" : kind;
                        if (!name.equals(interruptedName)) {
                            interruptedName = "";
                            interruptedBytes = 0;
                        }
                    } else {
                        syncingName = name;
                        syncReceived = received;
                        syncTotal = total;
                    }
                }
            }

            @Override
            public void onTransferDone(String name, File file, long size, long durationMs, boolean realtime, String kind) {
                // 只处理实时录音的完成；手动同步由 sync 自行导入。
                if (!realtime) {
                    return;
                }
                releaseLiveDecoder();
                synchronized (stateLock) {
                    realtimeName = "";
                    realtimeReceived = 0;
                    realtimeKind = "";
                }
                // The device key is captured now, before a later disconnect can clear
                // connectedAddress, because the import itself runs later on the worker.
                final String deviceKey = PenSyncStore.deviceKey(connectedAddress);
                // An import failure is stored as lastError rather than thrown. "penState" is
                // emitted whether or not the import succeeded.
                worker.execute(() -> {
                    try {
                        importPackaged(deviceKey, name, file, size, durationMs, kind);
                    } catch (Exception ex) {
                        synchronized (stateLock) {
                            lastError = String.valueOf(ex.getMessage());
                        }
                    }
                    emit("penState");
                });
            }

            @Override
            public void onTransferFailed(String name, String message, boolean realtime) {
                synchronized (stateLock) {
                    lastError = message;
                    if (realtime) {
                        // The tracked name is preferred, then the name from the callback, then "".
                        // For example, with realtimeName "a" and 5000 bytes received, the
                        // interrupted record becomes "a" with 5000 bytes, and the live fields are
                        // reset.
                        interruptedName = realtimeName.isEmpty()
                                ? (name == null ? "" : name)
                                : realtimeName;
                        interruptedBytes = realtimeReceived;
                        realtimeName = "";
                        realtimeReceived = 0;
                        realtimeKind = "";
                    }
                }
                if (realtime) {
                    // 录音中断：释放实时解码器。
                    releaseLiveDecoder();
                }
                emit("penState");
            }

            @Override
            public void onError(String message) {
                synchronized (stateLock) {
                    lastError = message;
                }
                emit("penState");
            }
        });
    }

    // The only place that picks the transport implementation; every other method talks to it
    // through the PenTransport interface.
    private PenTransport buildTransport(PenTransport.Listener listener) {
        return new PenBleClient(getContext(), listener);
    }

    @Override
    protected void handleOnDestroy() {
        if (client != null) {
            client.shutdown();
        }
        worker.shutdownNow();
    }

    @PluginMethod
    public void requestBlePermission(PluginCall call) {
        // Resolves {granted: true} at once when permission is already held. Otherwise it asks for
        // the alias that fits this Android version; "onBlePermission" must match the callback
        // method's name.
        if (granted()) {
            resolveGranted(call, true);
            return;
        }
        requestPermissionForAlias(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PERM_BLE : PERM_BLE_LEGACY,
                call,
                "onBlePermission"
        );
    }

    @PermissionCallback
    private void onBlePermission(PluginCall call) {
        // Resolves rather than rejects when the user denies, reporting the state after the dialog
        // as granted: false.
        resolveGranted(call, granted());
    }

    private boolean granted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return getPermissionState(PERM_BLE) == PermissionState.GRANTED;
        }
        return getPermissionState(PERM_BLE_LEGACY) == PermissionState.GRANTED;
    }

    private void resolveGranted(PluginCall call, boolean value) {
        JSObject ret = new JSObject();
        ret.put("granted", value);
        call.resolve(ret);
    }

    @PluginMethod
    public void scan(PluginCall call) {
        if (!granted()) {
            call.reject("需要蓝牙权限", "PEN_PERMISSION");
            return;
        }
        // The scan window defaults to 10 seconds. The call resolves as soon as the scan starts;
        // results reach the front end as penScanResult events and appear in status().devices.
        int durationMs = call.getInt("timeoutMs", 10000);
        synchronized (stateLock) {
            // Results from any earlier scan are dropped, so status() only lists cards seen in this
            // scan.
            discovered.clear();
            lastError = "";
        }
        client.startScan(durationMs);
        call.resolve(new JSObject().put("ok", true));
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        client.stopScan();
        call.resolve(new JSObject().put("ok", true));
    }

    /**
     * 打开系统蓝牙设置页，打不开时退回系统设置首页。
     */
    @PluginMethod
    public void openBluetoothSettings(PluginCall call) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the plugin's
            // context, which need not be an Activity.
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception e1) {
            try {
                // When the Bluetooth page cannot be opened, the general settings page is tried,
                // and the result then carries fallback: true.
                Intent fallback = new Intent(Settings.ACTION_SETTINGS);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(fallback);
                call.resolve(new JSObject().put("ok", true).put("fallback", true));
            } catch (Exception e2) {
                call.reject("打不开系统设置", "PEN_SETTINGS");
            }
        }
    }

    @PluginMethod
    public void connect(PluginCall call) {
        if (!granted()) {
            call.reject("需要蓝牙权限", "PEN_PERMISSION");
            return;
        }
        String address = call.getString("address", "");
        // With no address given, a target is picked by PenSyncStore.preferredAddress from the
        // paired address and the addresses found in the last scan. The list is copied under the
        // lock.
        if (address.isEmpty()) {
            synchronized (stateLock) {
                List<String> discoveredAddresses = new ArrayList<>();
                for (JSObject item : discovered) {
                    discoveredAddresses.add(item.getString("address"));
                }
                address = PenSyncStore.preferredAddress(pairedAddress, discoveredAddresses);
            }
            if (address == null || address.isEmpty()) {
                synchronized (stateLock) {
                    // The state and error are set and emitted before the rejection, so listeners
                    // see "disconnected" even if the caller ignores the failure.
                    connectionState = "disconnected";
                    lastError = "没找到录音卡片";
                }
                emit("penState");
                call.reject("没找到录音卡片", "PEN_NOT_FOUND");
                return;
            }
        }
        // Resolves once the connection is requested. Readiness is reported later through
        // onConnectionState with "ready".
        client.connect(address);
        call.resolve(new JSObject().put("ok", true));
    }

    @PluginMethod
    public void renameDevice(PluginCall call) {
        // The name is trimmed before the 1–24 check, which counts Java chars. For example, "  Desk
        // " becomes "Desk" and passes, while "   " becomes empty and is rejected.
        String name = String.valueOf(call.getString("name", "")).trim();
        if (name.isEmpty() || name.length() > 24) {
            call.reject("名字长度 1–24", "PEN_NAME");
            return;
        }
        // The call resolves only after the ledger rename and the reload of the cached pairing have
        // run on the worker.
        worker.execute(() -> {
            ledger.rename(name);
            loadPaired();
            emit("penState");
            call.resolve(new JSObject().put("ok", true).put("name", name));
        });
    }

    /** 忘记已配对设备，并清空内存中的配对信息。 */
    @PluginMethod
    public void forgetDevice(PluginCall call) {
        // The ledger is cleared on the worker, and the cached fields are then reset directly
        // rather than reloaded.
        worker.execute(() -> {
            ledger.forget();
            synchronized (stateLock) {
                pairedAddress = "";
                pairedName = "";
                pairedLastConnectedAt = 0;
            }
            call.resolve(new JSObject().put("ok", true));
        });
    }

    // Iterates discovered without taking the lock, so callers must hold stateLock. Returns "" when
    // the address is null or was not seen.
    private String nameOf(String address) {
        for (JSObject item : discovered) {
            if (address != null && address.equals(item.getString("address"))) {
                return item.getString("name", "");
            }
        }
        return "";
    }

    private void notePaired(String address, String name) {
        // Runs the ledger write and the reload on the worker, keeping disk work off the
        // transport's callback thread.
        worker.execute(() -> {
            ledger.notePaired(address, name);
            loadPaired();
        });
    }

    private void loadPaired() {
        // The ledger is read outside the lock and the three fields are then replaced together
        // under it. load() calls this on its own thread; every other call runs on the worker.
        JSONObject paired = ledger.paired();
        synchronized (stateLock) {
            pairedAddress = paired.optString("address", "");
            pairedName = paired.optString("name", "");
            pairedLastConnectedAt = paired.optLong("last_connected_at_ms", 0);
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        client.disconnect();
        call.resolve(new JSObject().put("ok", true));
    }

    @PluginMethod
    public void list(PluginCall call) {
        worker.execute(() -> {
            try {
                // The ledger first records every entry as seen, then prunes entries for this
                // device whose names are no longer on the card. The synced and discoveredAt values
                // below therefore come from the updated ledger.
                String deviceKey = PenSyncStore.deviceKey(connectedAddress);
                List<PenProtocol.Entry> entries = client.list();
                ledger.noteSeen(deviceKey, entries);
                Set<String> liveNames = new HashSet<>();
                for (PenProtocol.Entry entry : entries) {
                    liveNames.add(entry.name);
                }
                ledger.prune(deviceKey, liveNames);

                JSArray items = new JSArray();
                for (PenProtocol.Entry entry : entries) {
                    JSObject item = new JSObject();
                    item.put("name", entry.name);
                    item.put("size", entry.size);
                    item.put("durationMs", entry.durationMs);
                    item.put("offset", entry.offset);
                    item.put("synced", ledger.isSynced(deviceKey, entry.name));
                    item.put("timeSource", "discovered");
                    item.put("discoveredAt", ledger.discoveredAt(deviceKey, entry.name));
                    items.put(item);
                }
                // 顺带查询设备状态：待上传积压与设备端信息。
                try {
                    // A failed status query keeps the previous device values, and the list still
                    // resolves with them.
                    PenTransport.Status st = client.queryStatus();
                    synchronized (stateLock) {
                        devicePendingCount = st.pendingCount;
                        devicePendingBytes = st.pendingBytes;
                        deviceWifiState = st.state;
                        devBattery = st.batteryPercent;
                        devStorageFree = st.storageFreeBytes;
                        devStorageTotal = st.storageTotalBytes;
                        devSerial = st.serialNumber;
                        devFirmware = st.firmwareVersion;
                    }
                } catch (Exception ignored) { /* 查询失败不影响列表结果 */ }
                JSObject ret = new JSObject();
                ret.put("items", items);
                ret.put("skippedRecording", skippedRecording);
                ret.put("devicePendingCount", devicePendingCount);
                ret.put("devicePendingBytes", devicePendingBytes);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(String.valueOf(e.getMessage()), "PEN_LIST_FAILED");
            }
        });
    }

    /** 设置待命时自动导入所用的参数；accessToken 为空即不入队上传。 */
    @PluginMethod
    public void standby(PluginCall call) {
        String accessToken = call.getString("accessToken", "");
        // Stores all four values together under the lock, so the live-import path copies a
        // consistent set. The settings replace any earlier ones and last until standby() is called
        // again.
        synchronized (stateLock) {
            standbyApiBase = call.getString("apiBase", "");
            standbyToken = accessToken == null ? "" : accessToken;
            standbyLanguage = call.getString("language", "auto");
            standbySummary = call.getBoolean("generateSummary", true);
        }
        call.resolve(new JSObject().put("ok", true));
    }

    @PluginMethod
    public void sync(PluginCall call) {
        String token = call.getString("accessToken", "");
        // A token is required here, unlike the live-recording path, which stages the file without
        // one.
        if (token.isEmpty()) {
            call.reject("请先登录", "TOKEN_REQUIRED");
            return;
        }
        String apiBase = call.getString("apiBase", "");
        String language = call.getString("language", "auto");
        boolean generateSummary = call.getBoolean("generateSummary", true);
        JSArray namesArray = call.getArray("names", new JSArray());
        List<String> names = new ArrayList<>();
        // Empty names are dropped. An empty filter means every entry on the card is a candidate.
        for (int i = 0; i < namesArray.length(); i++) {
            String name = namesArray.optString(i, "");
            if (!name.isEmpty()) {
                names.add(name);
            }
        }

        worker.execute(() -> {
            String deviceKey = PenSyncStore.deviceKey(connectedAddress);
            JSArray started = new JSArray();
            JSArray failed = new JSArray();
            synchronized (stateLock) {
                syncDone = 0;
                syncTotalCount = names.size();
                lastError = "";
            }
            try {
                List<PenProtocol.Entry> entries = client.list();
                ledger.noteSeen(deviceKey, entries);
                // Entries outside the filter and entries already marked synced are skipped. A
                // failure on one entry is recorded in failed and the loop carries on. For example,
                // with names [a, b], card entries a, b, c and a already synced, only b is pulled;
                // syncTotalCount is 2 and syncDone ends at 1.
                for (PenProtocol.Entry entry : entries) {
                    if (!names.isEmpty() && !names.contains(entry.name)) {
                        continue;
                    }
                    if (ledger.isSynced(deviceKey, entry.name)) {
                        continue;
                    }
                    try {
                        String jobId = syncOne(deviceKey, entry, apiBase, token, language, generateSummary);
                        started.put(jobId);
                    } catch (Exception e) {
                        JSObject failure = new JSObject();
                        failure.put("name", entry.name);
                        failure.put("message", String.valueOf(e.getMessage()));
                        failed.put(failure);
                        synchronized (stateLock) {
                            lastError = String.valueOf(e.getMessage());
                        }
                    }
                    synchronized (stateLock) {
                        // Counts each attempted entry, whether it succeeded or failed.
                        syncDone += 1;
                    }
                }
                JSObject ret = new JSObject();
                ret.put("started", started);
                ret.put("failed", failed);
                call.resolve(ret);
            } catch (Exception e) {
                // Reached only when listing or ledger bookkeeping throws; errors from single items
                // are caught inside the loop.
                call.reject(String.valueOf(e.getMessage()), "PEN_SYNC_FAILED");
            } finally {
                // Per-item byte progress is cleared on every exit. syncDone and syncTotalCount
                // keep their final values.
                synchronized (stateLock) {
                    syncingName = "";
                    syncReceived = 0;
                    syncTotal = 0;
                }
            }
        });
    }

    // Strips the last extension only when the dot is not the first character. For example,
    // "REC01.bin" becomes "REC01.opus", "a.b.c" becomes "a.b.opus", ".x" becomes ".x.opus", and
    // null or "" becomes "recording.opus".
    static String oggOpusName(String cardName) {
        String base = cardName == null ? "" : cardName;
        int dot = base.lastIndexOf('.');
        if (dot > 0) {
            base = base.substring(0, dot);
        }
        return (base.isEmpty() ? "recording" : base) + ".opus";
    }

    /** 从设备拉取一条录音并校验大小后导入。 */
    private String syncOne(String deviceKey, PenProtocol.Entry entry, String apiBase, String token,
                           String language, boolean generateSummary) throws Exception {
        // The size check applies only when the card reported a positive size. For example, 980
        // bytes pulled against 1000 expected throws, and nothing is imported.
        File raw = client.pull(deviceKey, entry);
        long bytes = raw.length();
        if (entry.size > 0 && bytes != entry.size) {
            throw new Exception("传输不完整（" + bytes + "B / " + entry.size + "B）");
        }
        // kind is passed as "", so pen_kind is stored as null for manually synced recordings.
        return importPackaged(deviceKey, entry.name, raw, entry.size, entry.durationMs,
                apiBase, token, language, generateSummary, "");
    }

    /** 实时录音完成后的导入入口，使用待命参数；速记（kind=note）不生成摘要。 */
    private String importPackaged(String deviceKey, String name, File raw, long size,
                                  long expectedDurationMs, String kind) throws Exception {
        String apiBase;
        String token;
        String language;
        boolean generateSummary;
        // The standby settings are copied under the lock, so a concurrent standby() call cannot
        // mix old and new values.
        synchronized (stateLock) {
            apiBase = standbyApiBase;
            token = standbyToken;
            language = standbyLanguage;
            generateSummary = standbySummary;
        }
        if ("note".equals(kind)) generateSummary = false;
        return importPackaged(deviceKey, name, raw, size, expectedDurationMs,
                apiBase, token, language, generateSummary, kind);
    }

    private String importPackaged(String deviceKey, String name, File raw, long size,
                                  long expectedDurationMs, String apiBase, String token,
                                  String language, boolean generateSummary, String kind) throws Exception {
        // 本地把原始 Opus 封装为 Ogg Opus 文件。
        String oggName = oggOpusName(name);
        // The Ogg file is written into the same directory as the raw file, under the name from
        // oggOpusName().
        File ogg = new File(raw.getParentFile(), oggName);
        PenOggOpus.Result container = PenOggOpus.packageFile(raw, ogg);
        // 时长交叉校验：封装时长与卡片记录相差超过 1 秒即视为失败
        if (expectedDurationMs > 0 && Math.abs(container.durationMs() - expectedDurationMs) > 1000) {
            ogg.delete();
            throw new Exception("时长校验不过（封装 " + container.durationMs()
                    + "ms / 卡片上 " + expectedDurationMs + "ms）");
        }

        // The client reference is derived from the card's entry name and reported size.
        String clientRef = PenSyncStore.clientRef(name, size);
        AudioImportFile item = imports.stageLocalFile(ogg, oggName, "audio/ogg", clientRef, "pen");
        boolean hasToken = !token.isEmpty();
        if (hasToken) {
            credentials.put(item.id, token);
        }
        long discoveredAt = ledger.discoveredAt(deviceKey, name);
        // 有凭据才入队上传，否则只暂存；凭据先于入队写入。
        String state = hasToken ? "queued" : "staged";
        // All job fields are written in one update. Error fields are reset to null, and an empty
        // kind is stored as null.
        imports.update(item.id, job -> job.put("api_base", apiBase)
                .put("language", language)
                .put("generate_summary", generateSummary)
                .put("state", state)
                .put("pen_device", deviceKey)
                .put("pen_entry", name)
                .put("pen_time_source", "discovered")
                .put("pen_discovered_at_ms", discoveredAt)
                .put("pen_kind", kind == null || kind.isEmpty()
                        ? JSONObject.NULL : kind)
                .put("error_category", JSONObject.NULL)
                .put("error_message", JSONObject.NULL));
        // Only queued imports are marked synced in the ledger. Staged files are left unmarked, so
        // a later sync() will pull them again.
        if (hasToken) {
            AudioImportWorker.enqueue(getContext(), item.id, false);
            ledger.markSynced(deviceKey, name, item.id, kind);
        }
        // The raw file is removed once the Ogg copy is staged. If deletion fails, it is retried
        // when the JVM exits.
        if (!raw.delete()) {
            raw.deleteOnExit();
        }
        return item.id;
    }

    /** 把解码后的 PCM16 以 base64 通过 pcm16k 事件发给前端；有 Activity 时切到主线程派发。 */
    private void emitPcm(final byte[] pcm16k, final int rate) {
        // Empty or null chunks are skipped. NO_WRAP keeps the base64 text on one line.
        if (pcm16k == null || pcm16k.length == 0) return;
        final JSObject data = new JSObject();
        data.put("sampleRate", rate);
        data.put("source", "pen");
        data.put("pcmBase64", Base64.encodeToString(pcm16k, Base64.NO_WRAP));
        final Activity activity = getActivity();
        if (activity != null) {
            // Live audio is not retained: a chunk with no listener is dropped. When an Activity
            // exists, the event is delivered on the UI thread.
            activity.runOnUiThread(() -> notifyListeners("pcm16k", data));
        } else {
            notifyListeners("pcm16k", data);
        }
    }

    /** 释放实时解码器；可重复调用，无解码器时不做任何事。 */
    private void releaseLiveDecoder() {
        // The field is cleared before release, so the next audio packet builds a new decoder
        // instead of reusing the released one.
        final PenOpusDecoder dec = liveDecoder;
        liveDecoder = null;
        if (dec != null) dec.release();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        // All connection, progress, standby and pairing fields are copied under one lock. The
        // device list is copied into a new ArrayList first.
        synchronized (stateLock) {
            ret.put("state", connectionState);
            ret.put("address", connectedAddress);
            ret.put("error", lastError);
            ret.put("syncingName", syncingName);
            ret.put("syncReceived", syncReceived);
            ret.put("syncTotal", syncTotal);
            ret.put("syncDone", syncDone);
            ret.put("syncTotalCount", syncTotalCount);
            ret.put("skippedRecording", skippedRecording);
            ret.put("realtimeName", realtimeName);
            ret.put("realtimeKind", realtimeKind);
            ret.put("realtimeReceived", realtimeReceived);
            ret.put("interruptedName", interruptedName);
            ret.put("interruptedBytes", interruptedBytes);
            ret.put("standby", !standbyToken.isEmpty());
            ret.put("devicePendingCount", devicePendingCount);
            ret.put("devicePendingBytes", devicePendingBytes);
            ret.put("deviceWifiState", deviceWifiState);
            ret.put("devices", new JSArray(new ArrayList<>(discovered)));
            if (pairedAddress.isEmpty()) {
                ret.put("paired", JSONObject.NULL);
            } else {
                ret.put("paired", new JSObject()
                        .put("address", pairedAddress)
                        .put("name", pairedName)
                        .put("lastConnectedAt", pairedLastConnectedAt));
            }
        }
        // 设备端信息：只报设备已上报的项。
        synchronized (stateLock) {
            // Each supports flag is set from the stored value, and the value itself is added only
            // when reported. For example, devBattery -1 gives supportsBattery false and no battery
            // key.
            ret.put("supportsBattery", devBattery >= 0);
            if (devBattery >= 0) ret.put("battery", devBattery);
            ret.put("supportsStorage", devStorageTotal > 0);
            if (devStorageTotal > 0) {
                ret.put("storageFree", devStorageFree);
                ret.put("storageTotal", devStorageTotal);
            }
            ret.put("supportsFirmwareVersion", !devFirmware.isEmpty());
            if (!devFirmware.isEmpty()) ret.put("firmware", devFirmware);
            ret.put("supportsSerialNumber", !devSerial.isEmpty());
            if (!devSerial.isEmpty()) ret.put("serialNumber", devSerial);
        }
        call.resolve(ret);
    }

    /** 只读返回指定设备的同步账本快照。 */
    @PluginMethod
    public void ledgerSnapshot(PluginCall call) {
        // The key is chosen by PenSyncStore.resolveKey from the requested address, the connected
        // address and the paired address. When it resolves to "unknown", an empty object is
        // returned instead of querying the ledger.
        String key = PenSyncStore.resolveKey(call.getString("address", ""), connectedAddress, pairedAddress);
        JSObject ret = new JSObject();
        ret.put("items", "unknown".equals(key) ? new JSONObject() : ledger.snapshot(key));
        call.resolve(ret);
    }

    // Events carry an empty payload; the front end calls status() to read the actual values.
    private void emit(String event) {
        try {
            notifyListeners(event, new JSObject());
        } catch (Exception ignored) {
            // 事件通知失败不影响蓝牙流程。
        }
    }
}
