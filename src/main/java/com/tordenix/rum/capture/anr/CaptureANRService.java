/*
 * Detects a stalled main thread in two ways and reports an ANR record. A main-thread Handler
 * stamps lastHeartbeat every second, and a one-thread scheduler checks the gap every 2 s. Once the
 * gap passes 5 s, the scheduler asks ActivityManager whether this process is in the NOT_RESPONDING
 * state. Separately, a native SIGQUIT handler calls back through the static instance. Either path
 * ends in reportAnr, which gathers threads, /proc/cpuinfo, memory, session, view, user and network
 * fields and hands them to AnrPipeline. onInstall must run first to start all of this, and it also
 * replays any ANR saved under "localAnr" as an OpenTelemetry event.
 */
package com.tordenix.rum.capture.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.anr.AnrInfo;
import com.tordenix.rum.android.sdk.anr.AnrPipeline;
import com.tordenix.rum.android.sdk.capture.BaseCaptureService;
import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.network.NetworkHolder;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.session.SessionInfo;
import com.tordenix.rum.android.sdk.configmodel.CaptureConfig;
import com.tordenix.rum.android.sdk.thread.ThreadUtils;
import com.tordenix.rum.android.sdk.time.TimeUtils;
import com.tordenix.rum.android.sdk.view.ViewInfo;
import com.tordenix.rum.core.model.network.NetworkData;
import com.tordenix.rum.core.model.thread.ThreadBean;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class CaptureANRService extends BaseCaptureService {
    public static final String TAG = "CaptureANRService";
    /**
     * Used as both the initial delay and the fixed delay, so with 1 s heartbeats and the 5 s
     * threshold, a stall is noticed between 5 and about 7 s after the last heartbeat.
     */
    public static final long CHECK_INTERVAL_MS = 2000; // 定期检查 ANR 的间隔
    public static final long ANR_THRESHOLD_MS = 5000; // ANR 阈值

    public final ScheduledExecutorService scheduler;
    /**
     * Set on the scheduler thread by checkAnrState and cleared by checkHeartbeat, so it only ever
     * changes on that one thread.
     */
    public final AtomicBoolean anrReported = new AtomicBoolean(false);
    public final Handler mainHandler;
    /**
     * Written on the main thread and read on the scheduler thread, in elapsedRealtime
     * milliseconds.
     */
    public final AtomicLong lastHeartbeat = new AtomicLong(0);
    public static volatile boolean libraryLoaded = false;
    /**
     * Holds the most recently constructed service, which is the one the native SIGQUIT callback
     * reports through.
     */
    public static CaptureANRService instance;
    public final Context context;
    /**
     * Can be replaced with setLibraryLoader; resetLibraryLoader goes back to System.loadLibrary.
     */
    public static LibraryLoader libraryLoader = new DefaultLibraryLoader();

        // 默认实现
    public static class DefaultLibraryLoader implements LibraryLoader {
        @Override
        public void loadLibrary(String libName) throws UnsatisfiedLinkError {
            System.loadLibrary(libName);
        }
    }

    // 本地库加载接口
    public interface LibraryLoader {
        void loadLibrary(String libName) throws UnsatisfiedLinkError;
    }

    /**
     * Construction only registers this object as instance, replacing any earlier one; no
     * monitoring runs until onInstall.
     */
    public CaptureANRService(Options option, OtelManager otelManager) {
        super(option, otelManager, new AnrPipeline(option, otelManager));
        this.context = option.getContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.scheduler = Executors.newScheduledThreadPool(1);
        instance = this;
    }

    public static void clearInstance() {
        instance = null;
    }

    public static CaptureANRService create(Options option,
                                           OtelManager otelManager) {
        return new CaptureANRService(option, otelManager);
    }

    /**
     * Does nothing once a load has succeeded. On failure it logs and rethrows, leaving
     * libraryLoaded false so a later call tries again.
     */
    public static void loadNativeLibrary() {
        if (libraryLoaded) return;

        try {
            libraryLoader.loadLibrary("anrmonitor");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Logger.e(TAG, "loadLibrary anrmonitor error: " + e.getMessage());
            throw e;
        }
    }

    // 重置库加载状态
    public static void resetLibraryLoaded() {
        libraryLoaded = false;
    }


    /**
     * Does not clear libraryLoaded, so once a library is loaded a new loader goes unused until
     * resetLibraryLoaded is called.
     */
    public static void setLibraryLoader(LibraryLoader loader) {
        libraryLoader = loader;
    }
    // 恢复默认的库加载器
    public static void resetLibraryLoader() {
        libraryLoader = new DefaultLibraryLoader();
    }

    // JNI 注册 SIGQUIT 处理器
    private static native boolean registerSigQuitHandler();

    // JNI 接口方法：当接收到SIGQUIT信号时调用
    public static void onSigQuitReceived() {
        // With no instance (never created, or cleared) the signal is only logged. This path does
        // not touch anrReported, so a SIGQUIT and a heartbeat check can both report the same
        // stall.
        Logger.w(TAG, "SIGQUIT signal received");
        // 确保我们在取实例时不会出现线程安全问题
        CaptureANRService service = instance;
        if (service != null) {
            service.reportAnr();
        }
    }

    @Override
    public String captureName() {
        return "anr";
    }

    /**
     * Called from the scheduler thread or the SIGQUIT callback. An exception while collecting any
     * field drops the whole report; it is logged and the pipeline is never called.
     */
    public final void reportAnr() {
        AnrInfo anrInfo = new AnrInfo();
        anrInfo.timestamp = TimeUtils.now();
        anrInfo.packageName = context.getPackageName();
        anrInfo.pid = android.os.Process.myPid();

        try {
            // 获取线程信息
            fillThreadInfo(anrInfo);

            // 获取CPU信息
            anrInfo.cpuInfo = readCpuInfo();

            // 获取内存信息
            anrInfo.memoryInfo = describeMemory();

            // 补充信息  sessionId
            anrInfo.sessionId = SessionInfo.sessionId;
            anrInfo.viewId = ViewInfo.viewId;
            anrInfo.viewName = ViewInfo.viewName;
            // User fields come from the global Options instance, not from the options passed to
            // the constructor.
            anrInfo.userId = Options.InstanceHolder.getInstance().getUserId();
            anrInfo.userName = Options.InstanceHolder.getInstance().getUserName();
            anrInfo.userExtraInfo = Options.InstanceHolder.getInstance().getUserExtraInfoStr();
            anrInfo.properties = Options.InstanceHolder.getInstance().getPropertiesStr();
            NetworkData networkData = NetworkHolder.getNetworkData();
            // With no network data, connectionType and localAddress stay unset.
            if (networkData != null) {
                anrInfo.connectionType = networkData.getConnectionType();
                anrInfo.localAddress = networkData.getLocalAddress();
            }

            // 上报ANR事件
            AnrPipeline anrPipeline = (AnrPipeline) pipeline;
            anrPipeline.process(anrInfo);
        } catch (Exception e) {
            Logger.e(TAG, "Error collecting ANR information", e);
        }
    }

    /**
     * The threads are collected relative to the main thread. Whichever thread comes first in the
     * array becomes blockedOn; an empty array leaves blockedOn unset.
     */
    public final void fillThreadInfo(AnrInfo anrInfo) {
        // 获取线程信息
        ThreadBean[] threads = ThreadUtils.collectThreads(Looper.getMainLooper().getThread());
        anrInfo.threads = ThreadUtils.describeThreads(threads);

        // 获取阻塞信息
        if (threads.length > 0) {
            anrInfo.blockedOn = "sleeping on " +
                    ThreadUtils.describeThread(threads[0]);
        }
    }

    /**
     * On IOException it returns whatever lines were read so far, possibly an empty string, so
     * reportAnr still goes ahead.
     */
    public final String readCpuInfo() {
        StringBuilder cpuInfoBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                cpuInfoBuilder.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            Logger.e(TAG, "Error reading CPU info", e);
        }
        return cpuInfoBuilder.toString();
    }

    /**
     * Reports this process's PSS and dirty totals from Debug.getMemoryInfo, in kilobytes.
     */
    public final String describeMemory() {
        StringBuilder memInfo = new StringBuilder();
        android.os.Debug.MemoryInfo memoryInfo = new android.os.Debug.MemoryInfo();
        android.os.Debug.getMemoryInfo(memoryInfo);

        memInfo.append("Total PSS: ").append(memoryInfo.getTotalPss()).append("KB\n");
        memInfo.append("Total Private Dirty: ").append(memoryInfo.getTotalPrivateDirty()).append("KB\n");
        memInfo.append("Total Shared Dirty: ").append(memoryInfo.getTotalSharedDirty()).append("KB\n");

        return memInfo.toString();
    }

    @Override
    public String captureType() {
        return "anr";
    }

    @Override
    public void onInstall(CaptureConfig config) {
        // Order matters. The library must load before the native registerSigQuitHandler call, and
        // a load failure rethrows and skips the rest of install. lastHeartbeat is seeded before
        // the first check because its initial 0 would otherwise look like a gap as long as the
        // device uptime.
        Logger.i(TAG, "start install");
        // 加载Native库
        loadNativeLibrary();

        // 注册SIGQUIT处理器
        registerSigQuitHandler();

        // 初始化心跳检测
        lastHeartbeat.set(SystemClock.elapsedRealtime());
        startHeartbeat();

        // 开始定期检查ANR
        scheduleAnrCheck();

        // Runs after monitoring has started; its own errors are caught inside it.
        restoreLocalAnr();

        Logger.i(TAG, "end install");

    }

    // 上报本地保存的 ANR 数据
    public final void restoreLocalAnr() {
        // Uses the preferences of the service id, where AnrPipeline stores the ANR.
        String serviceId = options.getServiceId();
        // For example, service id "abc" reads the file "abc_rum".
        SharedPreferences sharedPrefs = options.getContext().getSharedPreferences(serviceId + "_rum", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            String sharedPrefsString = sharedPrefs.getString("localAnr", null);
            if (!TextUtils.isEmpty(sharedPrefsString)) {
                try {
                    AnrInfo anrInfo = AnrInfo.parse(sharedPrefsString);
                    if (anrInfo != null) {
                        // The entry is removed only after a non-null parse has been reported. A
                        // parse that throws or returns null keeps it, so it is tried again on the
                        // next install.
                        reportAnrEvent(anrInfo);
                        sharedPrefs.edit().remove("localAnr").apply();
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Error parsing ANR data: " + e.getMessage(), e);
                }
            }
        } else {
            Logger.e(TAG, "getAnrJSONFile error SharedPreferences is null");
        }
    }

    /**
     * caused-by fills both exception.caused_by and exception.message. LinkedHashMap keeps the
     * attributes in insertion order.
     */
    public final void reportAnrEvent(AnrInfo anrInfo) {
        OtelManager.createEventWithAttributes("ANR", new LinkedHashMap<String, Object>() {
            {
                put("session.id", anrInfo.getSessionId());
                put("timestamp", anrInfo.getTimestamp());
                put("event_type", "exception");
                put("exception.type", "anr");
                put("exception.caused_by", anrInfo.getCausedBy());
                put("exception.name", anrInfo.getExceptionName());
                put("exception.stack", anrInfo.getStack());
                put("exception.snapshots", anrInfo.getSnapshots());

                put("view.id", anrInfo.viewId);
                put("view.name", anrInfo.viewName);
                put("user.id", anrInfo.userId);
                put("user.name", anrInfo.userName);
                put("user.tags", anrInfo.userExtraInfo);
                put("properties", anrInfo.properties);
                put("exception.message", anrInfo.getCausedBy());
                // Network attributes are left out, rather than sent as null, when they were not
                // captured.
                if (anrInfo.connectionType != null){
                    put("net.model", anrInfo.connectionType);
                }

                if (anrInfo.localAddress != null){
                    put("net.ip", anrInfo.localAddress);
                }

            }
        }, true, true);
    }

    @Override
    public void onUninstall(CaptureConfig config) {
        Logger.i(TAG, "start uninstall");
        // 清理资源
        if (scheduler != null) {
            // The scheduler and the main-thread heartbeat stop; the instance field stays set.
            scheduler.shutdown();
        }
        // A null token removes every pending callback on this Handler, which ends the heartbeat
        // chain and freezes lastHeartbeat.
        mainHandler.removeCallbacksAndMessages(null);
        Logger.i(TAG, "end uninstall");
    }

    /**
     * The runnable reposts itself every 1000 ms. While the main thread is blocked it cannot run,
     * so lastHeartbeat ages. Each call starts one more chain.
     */
    public final void startHeartbeat() {
        // 在主线程上定期更新心跳时间
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                lastHeartbeat.set(SystemClock.elapsedRealtime());
                // 每秒更新一次
                mainHandler.postDelayed(this, 1000);
            }
        });
    }

    /**
     * With a fixed delay, the next check starts 2 s after the previous one finishes, so a slow
     * checkAnrState pushes later checks back.
     */
    public final void scheduleAnrCheck() {
        scheduler.scheduleWithFixedDelay(
                this::checkHeartbeat,
                CHECK_INTERVAL_MS,
                CHECK_INTERVAL_MS,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * Reports only once the system already lists this pid as NOT_RESPONDING. Until then,
     * anrReported stays false and the next check asks again.
     */
    public void checkAnrState() {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.ProcessErrorStateInfo> errors = am.getProcessesInErrorState();
            if (errors != null) {
                for (ActivityManager.ProcessErrorStateInfo error : errors) {
                    if (error.pid == android.os.Process.myPid() &&
                            error.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                        Logger.e(TAG, "ANR detected in process: " + error.processName);
                        anrReported.set(true);
                        reportAnr();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error checking ANR status", e);
        }
    }

    /**
     * Example: lastHeartbeat 10,000 and now 15,500 give a gap of 5,500, which is over 5,000, so
     * the system is asked. A gap of exactly 5,000 takes the else branch and clears the latch.
     */
    public final void checkHeartbeat() {
        long now = SystemClock.elapsedRealtime();
        long timeSinceLastHeartbeat = now - lastHeartbeat.get();

        if (timeSinceLastHeartbeat > ANR_THRESHOLD_MS) {
            if (!anrReported.get()) {
                // Latched by checkAnrState once it reports, so the system is asked again on each
                // check until it lists this process, and one long stall reports at most once. It
                // resets once a fresh heartbeat is seen.
                checkAnrState();
            }
        } else {
            anrReported.set(false);
        }
    }

    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    /**
     * Returns the live shared objects, so a caller's changes affect monitoring.
     */
    public AtomicBoolean getAnrReported() {
        return anrReported;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public AtomicLong getLastHeartbeat() {
        return lastHeartbeat;
    }


    public static CaptureANRService getInstance() {
        return instance;
    }

}
