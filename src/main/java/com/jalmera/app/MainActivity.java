/*
 * Hosts the Capacitor web app: plugins are registered before the bridge starts, and a timed splash
 * overlay, fixed text zoom, a file-chooser handler and a page-finished hook are then layered onto
 * the bridge's WebView. On each finished page load the hook injects idempotent scripts that expose
 * the plugins as window.MnemoNative methods and DOM events. The hook then runs any record deep
 * link queued before that load, and on the first load for a given purge flag it clears old service
 * workers and caches. Record deep links arriving through onCreate or onNewIntent pass through
 * offerRecordDeeplink, which either runs its navigation script at once or parks it in
 * pendingRecOpenJs. Web file inputs go through handleShowFileChooser, which keeps the WebView's
 * callback in pendingFileChooserCallback until onActivityResult delivers the picked URIs under
 * REQUEST_FILE_CHOOSER.
 */
package com.jalmera.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.tordenix.rum.android.sdk.track.TrackInstrument;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Extends BridgeActivity, so the Capacitor bridge and its WebView exist only after super.onCreate;
 * everything below hooks into that bridge.
 */
public class MainActivity extends BridgeActivity {
    // 接管网页侧 <input type="file">（含 audio/*），调起系统文件选择器，
    // 选中的文件通过 onActivityResult 回传给 WebView。
    private static final int REQUEST_FILE_CHOOSER = 51426;
    /**
     * Holds the callback of the single chooser in flight. Every path that answers the callback
     * first clears this field, so a given callback is answered at most once from this class.
     */
    private ValueCallback<Uri[]> pendingFileChooserCallback = null;

    // 品牌启动覆盖层：停留时长与淡出时长
    private static final long SPLASH_OVERLAY_MS = 1000L;
    /**
     * The overlay stays fully opaque for 1000 ms and then fades over 300 ms, so it disappears
     * about 1.3 s after it is posted.
     */
    private static final long SPLASH_FADE_MS = 300L;

    // 旧 Service Worker 清理的一次性标记（按版本号区分，每个版本只跑一次）
    private static final String SW_PURGE_FLAG = "sw_purged_v2401";

    // A record link that arrives before the page has loaded waits here for onPageFinished; a
    // script run earlier would set the id on a document that the page load replaces.
    private boolean pageLoaded = false;
    /**
     * Only the latest queued link is kept: a second link arriving before the first load overwrites
     * the first one.
     */
    private String pendingRecOpenJs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme 需在 super.onCreate 之前调用
        setTheme(R.style.AppTheme_NoActionBar);
        // Plugins have to be registered before super.onCreate, because BridgeActivity builds the
        // bridge with the registered plugin list during that call.
        registerPlugin(MnemoNativePlugin.class);
        registerPlugin(RecordingBridgePlugin.class);
        registerPlugin(OneKeyPlugin.class);
        registerPlugin(ObservabilityPlugin.class);
        registerPlugin(AudioRoutePlugin.class);
        registerPlugin(AudioImportPlugin.class);
        registerPlugin(PenPlugin.class);
        // Creates the bridge and WebView; getBridge() is used only after this call.
        super.onCreate(savedInstanceState);
        // 冷启动时携带的分享/打开文件意图交给导入插件缓存
        AudioImportPlugin.offerIntent(getApplicationContext(), getIntent());
        // 冷启动时的 mnemocard://record/<id> 深链
        offerRecordDeeplink(getIntent());
        // Added after super.onCreate, so addContentView stacks the overlay above the bridge's
        // content view instead of beneath it.
        showBrandSplashOverlay();

        WebView webView = getBridge().getWebView();
        // 文字大小固定为 100%，布局算法用 NORMAL
        try { webView.getSettings().setTextZoom(100); } catch (Throwable ignored) {}
        try { webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL); } catch (Throwable ignored) {}
        // 保留 Capacitor BridgeWebChromeClient 的行为，再叠加 onShowFileChooser 处理
        BridgeWebChromeClient bridgeChrome = new BridgeWebChromeClient(getBridge()) {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Delegates to the activity, so the chooser logic can use startActivityForResult
                // and the shared pending callback; every other chrome callback keeps
                // BridgeWebChromeClient's behaviour.
                return handleShowFileChooser(filePathCallback, fileChooserParams);
            }
        };
        // ARMS RUM 插桩
        TrackInstrument.setWebChromeClient(webView, bridgeChrome);
        // The same client object is handed to TrackInstrument and set on the WebView, so both
        // refer to the one instance that carries the file chooser override.
        webView.setWebChromeClient(bridgeChrome);
        // clearCache(true) also deletes the on-disk cache files, so pages loaded after each cold
        // start are fetched again rather than read from the WebView's HTTP cache.
        try { webView.clearCache(true); } catch (Throwable ignored) {}

        // A private preferences file survives restarts; the boolean stored under SW_PURGE_FLAG is
        // what limits the purge to one run per flag name.
        final SharedPreferences swPurgePrefs = getSharedPreferences("mnemo_sw_purge", MODE_PRIVATE);
        // Posted to the WebView's message queue, so the replacement client is installed after
        // onCreate returns rather than during it. It extends BridgeWebViewClient, so the bridge's
        // own page handling is kept.
        webView.post(() -> {
            BridgeWebViewClient currentClient = new BridgeWebViewClient(getBridge()) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Calling super first keeps BridgeWebViewClient's handling ahead of the
                    // injected scripts.
                    super.onPageFinished(view, url);
                    // 每个页面加载完都注入一遍各个桥；插件不存在时整段 no-op，
                    // 已注入过则靠 bootstrapped 标记幂等跳过。
                    view.evaluateJavascript(BOOTSTRAP_JS, null);
                    // BOOTSTRAP_JS must stay first: it assigns a fresh window.MnemoNative object,
                    // while this script and the ones after it only add members to whatever object
                    // already exists. Running it later would discard their methods.
                    view.evaluateJavascript(RECORDING_BRIDGE_JS, null);
                    view.evaluateJavascript(OBSERVABILITY_BRIDGE_JS, null);
                    view.evaluateJavascript(AUDIO_IMPORT_BRIDGE_JS, null);
                    view.evaluateJavascript(PEN_BRIDGE_JS, null);
                    // Set only after the bridges are injected, so a deep-link script run from this
                    // point on finds the page's globals in place.
                    pageLoaded = true;
                    // Runs the link queued by offerRecordDeeplink. Clearing the field afterwards
                    // stops the same navigation from repeating on the next page load.
                    if (pendingRecOpenJs != null) view.evaluateJavascript(pendingRecOpenJs, null);
                    pendingRecOpenJs = null;
                    // 一次性：注销旧的 Service Worker 并清空 Cache Storage，
                    // 确有内容被清理时 reload 一次。标记按版本号区分，每个版本只跑一次。
                    if (swPurgePrefs.getBoolean(SW_PURGE_FLAG, false)) return;
                    // The flag is written before the script runs, so a failed purge is not
                    // retried. apply() updates the in-memory value at once, so when the purge
                    // triggers a reload, the next onPageFinished returns at the check above and no
                    // reload loop follows.
                    swPurgePrefs.edit().putBoolean(SW_PURGE_FLAG, true).apply();
                    view.evaluateJavascript(SW_PURGE_JS, null);
                }
            };
            TrackInstrument.setWebViewClient(webView, currentClient);
            webView.setWebViewClient(currentClient);
        });
    }

    /**
     * Build-time values are concatenated into the script text. For example, version name 1.2.0
     * with code 12 yields __MNEMO_APP_VERSION 'android-1.2.0+12'; versionSync returns the name as
     * a string and versionCodeSync returns the code as a bare number. If the MnemoNative plugin is
     * missing, the script returns before setting its done-flag, so a later page load can still
     * install it.
     */
    private static final String BOOTSTRAP_JS =
        "(function(){" +
        "  if (window.__mnemoNativeBootstrapped) return;" +
        "  var P = window.Capacitor && window.Capacitor.Plugins && window.Capacitor.Plugins.MnemoNative;" +
        "  if (!P) return;" +
        "  window.MnemoNative = {" +
        "    isAndroid: true," +
        "    checkUpdate: function(){ return P.checkUpdate(); }," +
        "    triggerSelfUpdate: function(cbId){ return P.triggerSelfUpdate({ cbId: cbId || '' }); }" +
        "  };" +
        "  window.__MNEMO_APP_VERSION = 'android-" + BuildConfig.VERSION_NAME + "+" + BuildConfig.VERSION_CODE + "';" +
        "  window.AndroidNative = {" +
        "    versionSync: function(){ return '" + BuildConfig.VERSION_NAME + "'; }," +
        "    versionCodeSync: function(){ return " + BuildConfig.VERSION_CODE + "; }," +
        "    triggerSelfUpdate: function(cbId){ return P.triggerSelfUpdate({ cbId: cbId || '' }); }" +
        "  };" +
        "  window.__mnemoNativeBootstrapped = true;" +
        "})();";

    // 录音桥：把 Capacitor 的 RecordingBridge 插件挂到 window.MnemoNative，
    // 并把插件推送的事件（level / pcm16k / warning / stateChanged / segmentClosed /
    // fatalError / networkStatusChanged / recAction）转成 window 上的 CustomEvent。
    private static final String RECORDING_BRIDGE_JS =
        "(function(){" +
        "  if (window.__mnemoRecBridgeBootstrapped) return;" +
        "  var R = window.Capacitor && window.Capacitor.Plugins && window.Capacitor.Plugins.RecordingBridge;" +
        "  if (!R) return;" +
        "  window.MnemoNative = window.MnemoNative || { isAndroid: true };" +
        "  var level={rms:0,peak:0};" +
        "  try{R.addListener('level',function(v){level=v||level;});}catch(_){}" +
        "  try{R.addListener('pcm16k',function(v){window.dispatchEvent(new CustomEvent('mnemo-native-pcm',{detail:v||{}}));});}catch(_){}" +
        "  try{R.addListener('warning',function(v){window.dispatchEvent(new CustomEvent('mnemo-native-warning',{detail:v||{}}));});}catch(_){}" +
        "  try{R.addListener('stateChanged',function(v){window.dispatchEvent(new CustomEvent('mnemo-native-state',{detail:v||{}}));});}catch(_){}" +
        "  try{R.addListener('segmentClosed',function(v){window.dispatchEvent(new CustomEvent('mnemo-native-segment',{detail:v||{}}));});}catch(_){}" +
        "  try{R.addListener('fatalError',function(v){window.dispatchEvent(new CustomEvent('mnemo-native-fatal',{detail:v||{}}));});}catch(_){}" +
        "  try{R.addListener('networkStatusChanged',function(v){window.dispatchEvent(new CustomEvent('mnemo-native-network',{detail:v||{}}));});}catch(_){}" +
        "  window.MnemoNative.startRecording = function(){ return R.startRecording({}); };" +
        "  window.MnemoNative.stopRecording = function(){ return R.stopRecording({}); };" +
        "  window.MnemoNative.pauseRecording = function(){ return R.pauseRecording({}); };" +
        "  window.MnemoNative.resumeRecording = function(){ return R.resumeRecording({}); };" +
        "  window.MnemoNative.cancelRecording = function(){ return R.cancelRecording({}); };" +
        "  window.MnemoNative.getRecordingStatus = function(){ return R.getStatus({}); };" +
        "  window.MnemoNative.listRecoverable = function(){ return R.listRecoverable({}); };" +
        "  window.MnemoNative.recoverRecording = function(id){ return R.recoverRecording({id:id||''}); };" +
        "  window.MnemoNative.resumeRecoverableRecording = function(id){ return R.resumeRecoverableRecording({id:id||''}); };" +
        "  window.MnemoNative.discardRecording = function(id){ return R.discardRecording({id:id||''}); };" +
        "  window.MnemoNative.isNetworkAvailable = function(){ return R.isNetworkAvailable({}); };" +
        "  window.MnemoNative.uploadRecording = function(id,url,headers,fields){ return R.uploadRecording({id:id||'',url:url||'',headers:headers||{},fields:fields||{}}); };" +
        "  window.MnemoNative.start = window.MnemoNative.startRecording;" +
        "  window.MnemoNative.pause = window.MnemoNative.pauseRecording;" +
        "  window.MnemoNative.resume = window.MnemoNative.resumeRecording;" +
        "  window.MnemoNative.stop = window.MnemoNative.stopRecording;" +
        "  window.MnemoNative.cancel = window.MnemoNative.cancelRecording;" +
        "  window.MnemoNative.recover = window.MnemoNative.recoverRecording;" +
        "  window.MnemoNative.getCurrentLevel = function(){ return level; };" +
        // 能力标志：原生侧会推送 PCM 帧
        "  window.MnemoNative.nativePcmStream = true;" +
        "  window.MnemoNative.startRecordingKeepAlive = function(){ return R.startRecordingKeepAlive(); };" +
        "  window.MnemoNative.stopRecordingKeepAlive = function(){ return R.stopRecordingKeepAlive(); };" +
        "  window.MnemoNative.updateRecordingKeepAlive = function(o){ o=o||{}; return R.updateRecordingKeepAlive({title:o.title||'',text:o.text||'',ticking:!!o.ticking}); };" +
        // 加日历事件 + 录音结果的本地通知
        "  window.MnemoNative.addToCalendar = function(o){ o=o||{}; return R.addToCalendar({title:o.title||'',date:o.date||''}); };" +
        "  window.MnemoNative.notifyResult = function(o){ o=o||{}; return R.notifyResult({recordId:o.recordId||'',title:o.title||'',decisions:(o.decisions==null?-1:o.decisions),todos:(o.todos==null?-1:o.todos)}); };" +
        // 通知栏录音动作：派发 mnemo-rec-action 事件，并调用 window.__recActionHandler；
        // 无人处理时暂存到 window.__recActionPending。
        "  try{R.addListener('recAction',function(v){" +
        "    var a=(v&&v.action)||''; if(!a) return;" +
        "    var ev=null; try{ev=new CustomEvent('mnemo-rec-action',{detail:{action:a}});}catch(_){}" +
        "    var handled=false;" +
        "    if(ev){ try{ handled = (window.dispatchEvent(ev)!==undefined) && !!window.__recActionHandler; }catch(_){} }" +
        "    if(window.__recActionHandler){ try{ window.__recActionHandler(a); handled=true; }catch(_){} }" +
        "    if(!handled){ (window.__recActionPending=window.__recActionPending||[]).push(a); }" +
        "  });}catch(_){}" +
        "  window.__mnemoRecBridgeBootstrapped = true;" +
        "})();";

    /**
     * Exposes the Observability plugin's track, telemetry-enable and set-user calls. mnemoTrack is
     * an alias for the same track function. A missing userHash or tier becomes '', and missing
     * props become {}, before the plugin sees them.
     */
    private static final String OBSERVABILITY_BRIDGE_JS =
        "(function(){" +
        "  if (window.__mnemoObsBootstrapped) return;" +
        "  var O = window.Capacitor && window.Capacitor.Plugins && window.Capacitor.Plugins.Observability;" +
        "  if (!O) return;" +
        "  window.MnemoNative = window.MnemoNative || { isAndroid: true };" +
        "  window.MnemoNative.track = function(module, event, props){ return O.track({ module: module, event: event, props: props || {} }); };" +
        "  window.MnemoNative.enableTelemetry = function(){ return O.enableTelemetry(); };" +
        "  window.MnemoNative.setTelemetryUser = function(userHash, tier){ return O.setUser({ userHash: userHash || '', tier: tier || '' }); };" +
        "  window.mnemoTrack = window.MnemoNative.track;" +
        "  window.__mnemoObsBootstrapped = true;" +
        "})();";

    /**
     * Maps import calls onto the AudioImport plugin, filling defaults first: ids become [],
     * strings become '' and language becomes 'auto'. generateSummary is true unless exactly false
     * is passed, so undefined and 0 both turn summaries on.
     */
    private static final String AUDIO_IMPORT_BRIDGE_JS =
        "(function(){" +
        "  if(window.__mnemoImportBootstrapped)return;" +
        "  var I=window.Capacitor&&window.Capacitor.Plugins&&window.Capacitor.Plugins.AudioImport;" +
        "  if(!I)return;" +
        "  window.MnemoNative=window.MnemoNative||{isAndroid:true};" +
        "  window.MnemoNative.pickImportFiles=function(){return I.pickFiles({});};" +
        "  window.MnemoNative.listImportTasks=function(){return I.listTasks({});};" +
        "  window.MnemoNative.startImportTasks=function(ids,apiBase,accessToken,language,generateSummary){return I.startImports({ids:ids||[],apiBase:apiBase||'',accessToken:accessToken||'',language:language||'auto',generateSummary:generateSummary!==false});};" +
        "  window.MnemoNative.retryImportTask=function(id,accessToken){return I.retry({id:id||'',accessToken:accessToken||''});};" +
        "  window.MnemoNative.cancelImportTask=function(id){return I.cancel({id:id||''});};" +
        "  window.__mnemoImportBootstrapped=true;" +
        "})();";

    // 录音笔桥：把 Pen 插件挂到 window.MnemoNative.pen*，并转发 pcm16k 事件
    private static final String PEN_BRIDGE_JS =
        "(function(){" +
        "  if(window.__mnemoPenBootstrapped)return;" +
        "  var P=window.Capacitor&&window.Capacitor.Plugins&&window.Capacitor.Plugins.Pen;" +
        "  if(!P)return;" +
        "  window.MnemoNative=window.MnemoNative||{isAndroid:true};" +
        "  window.MnemoNative.penRequestPermission=function(){return P.requestBlePermission({});};" +
        "  try{P.addListener('pcm16k',function(v){window.dispatchEvent(new CustomEvent('mnemo-native-pcm',{detail:v||{}}));});}catch(_){}" +
        "  window.MnemoNative.penScan=function(timeoutMs){return P.scan({timeoutMs:timeoutMs||10000});};" +
        "  window.MnemoNative.penStopScan=function(){return P.stopScan({});};" +
        "  window.MnemoNative.penConnect=function(address){return P.connect({address:address||''});};" +
        "  window.MnemoNative.penDisconnect=function(){return P.disconnect({});};" +
        "  window.MnemoNative.penList=function(){return P.list({});};" +
        "  window.MnemoNative.penSync=function(names,apiBase,accessToken,language,generateSummary){return P.sync({names:names||[],apiBase:apiBase||'',accessToken:accessToken||'',language:language||'auto',generateSummary:generateSummary!==false});};" +
        "  window.MnemoNative.penStatus=function(){return P.status({});};" +
        "  window.MnemoNative.penStandby=function(apiBase,accessToken,language,generateSummary){return P.standby({apiBase:apiBase||'',accessToken:accessToken||'',language:language||'auto',generateSummary:generateSummary!==false});};" +
        "  window.MnemoNative.penLedger=function(address){return P.ledgerSnapshot({address:address||''});};" +
        "  window.MnemoNative.penOpenBluetoothSettings=function(){return P.openBluetoothSettings({});};" +
        "  window.MnemoNative.penRename=function(name){return P.renameDevice({name:name||''});};" +
        "  window.MnemoNative.penForget=function(){return P.forgetDevice({});};" +
        "  window.__mnemoPenBootstrapped=true;" +
        "})();";
    /**
     * Unregisters every service worker and deletes every Cache Storage entry, then reloads only if
     * at least one of either existed; on a repeat run both lists are empty, so no reload happens.
     * Each branch catches its own rejection, so Promise.all still settles when one API fails.
     */
    private static final String SW_PURGE_JS = "(function(){  try {    var did = false;    var p = [];    if ('serviceWorker' in navigator) {      p.push(navigator.serviceWorker.getRegistrations().then(function(rs){        if (rs && rs.length) { did = true; }        return Promise.all(rs.map(function(r){ return r.unregister(); }));      }).catch(function(){}));    }    if ('caches' in window) {      p.push(caches.keys().then(function(ks){        if (ks && ks.length) { did = true; }        return Promise.all(ks.map(function(k){ return caches.delete(k); }));      }).catch(function(){}));    }    Promise.all(p).then(function(){ if (did) { location.reload(); } });  } catch (e) { /* 出错也不 reload：宁可这次不清，也不要意外把用户 reload 走 */ }})();";

    // 热启动时收到新 intent：交给导入插件，并处理录音深链
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that
        // launched the activity.
        setIntent(intent);
        // Every new intent goes to the import plugin, even one that is also a record link; the
        // plugin decides what it keeps.
        AudioImportPlugin.offerIntent(getApplicationContext(), intent);
        offerRecordDeeplink(intent);
    }

    // 处理 mnemocard://record/<id>：网页已就绪时直接切到该录音的摘要页，
    // 否则写入 window.__recOpenPending 供网页稍后读取。
    private void offerRecordDeeplink(Intent intent) {
        if (intent == null) return;
        Uri uri = intent.getData();
        // Accepts only the record deep-link scheme with host record. Any other intent, such as a
        // shared file meant for the import plugin, returns here untouched.
        if (uri == null || !"mnemocard".equals(uri.getScheme()) || !"record".equals(uri.getHost())) return;
        List<String> segs = uri.getPathSegments();
        if (segs == null || segs.isEmpty()) return;
        // Only the first path segment is used, so a path of /abc/extra yields the id abc.
        String id = segs.get(0);
        if (id == null || id.isEmpty()) return;
        // JSONObject.quote produces a quoted, escaped JSON string literal, which is also valid
        // JavaScript. When the page app exposes setActive, the script opens that record's detail
        // summary and returns. If setActive is absent or throws, the id is stored in
        // __recOpenPending instead.
        final String recOpenJs =
            "(function(){var id=" + JSONObject.quote(id) + ";" +
            "  if(window.__mc_app&&window.__mc_app.setActive){" +
            "    try{window.__mc_app.summaryMode='detail';window.__mc_app.setActive(id);" +
            "        window.__mcNavigateTo&&window.__mcNavigateTo('summary');return;}catch(_){}" +
            "  }" +
            "  window.__recOpenPending=id;" +
            "})();";
        // 切回 UI 线程执行 JS；WebView 未就绪时的异常直接吞掉
        runOnUiThread(() -> {
            // This check and the write run on the UI thread, the same thread that runs
            // onPageFinished, so the flag and the queued script are never accessed from two
            // threads at once.
            if (!pageLoaded) { pendingRecOpenJs = recOpenJs; return; }
            try {
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().getWebView().evaluateJavascript(recOpenJs, null);
                }
            } catch (Exception ignored) {}
        });
    }

    // 把 accept 列表规范成 MIME 类型：扩展名（".xxx"）查 MIME，webm/mp4 额外补音频类型
    private static List<String> normalizeAcceptTypes(final String[] acceptTypes) {
        // Returns a duplicate-free list in input order. Null or blank entries are skipped, and
        // null input gives an empty list, which applyChooserTypes treats as any file. For example,
        // ['.webm', 'image/png', '.webm'] yields the extension map's webm type (if one exists),
        // then audio/webm, then image/png.
        List<String> accepted = new ArrayList<>();
        if (acceptTypes == null) return accepted;
        for (String rawInput : acceptTypes) {
            if (rawInput == null) continue;
            final String rawType = rawInput.trim();
            if (rawType.isEmpty()) continue;
            if (rawType.startsWith(".")) {
                // Only extensions are lowercased, so '.MP3' and '.mp3' look up the same entry;
                // MIME entries are kept exactly as written.
                final String extension = rawType.substring(1).toLowerCase();
                final String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);
                if (mimeType != null && !accepted.contains(mimeType)) {
                    accepted.add(mimeType);
                }
                // Adds the audio type alongside whatever the lookup returned, so files labelled
                // audio/webm or audio/mp4 also pass the picker's filter.
                if ("webm".equals(extension) && !accepted.contains("audio/webm")) {
                    accepted.add("audio/webm");
                }
                if ("mp4".equals(extension) && !accepted.contains("audio/mp4")) {
                    accepted.add("audio/mp4");
                }
            } else if (!accepted.contains(rawType)) {
                accepted.add(rawType);
            }
        }
        return accepted;
    }

    private void applyChooserTypes(
        Intent intent,
        List<String> accepted,
        boolean allowMultiple
    ) {
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (accepted.size() == 1) {
            intent.setType(accepted.get(0));
        } else {
            intent.setType("*/*");
            if (!accepted.isEmpty()) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, accepted.toArray(new String[0]));
            }
        }
        if (allowMultiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
    }

    /**
     * Each return is true, telling the WebView that this code now owns filePathCallback: each path
     * either starts a picker whose result arrives in onActivityResult or answers the callback with
     * null right away.
     */
    private boolean handleShowFileChooser(
        final ValueCallback<Uri[]> filePathCallback,
        final WebChromeClient.FileChooserParams fileChooserParams
    ) {
        // A chooser still open from an earlier request is answered with null first, so that input
        // receives a cancel result before its callback is replaced.
        if (pendingFileChooserCallback != null) {
            try { pendingFileChooserCallback.onReceiveValue(null); } catch (Throwable ignored) {}
            pendingFileChooserCallback = null;
        }
        pendingFileChooserCallback = filePathCallback;

        final String[] acceptTypes =
            fileChooserParams != null ? fileChooserParams.getAcceptTypes() : null;
        final List<String> accepted = normalizeAcceptTypes(acceptTypes);
        final boolean allowMultiple = fileChooserParams != null
            && fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        // Both flags start true only for a non-empty list, and any type outside their family
        // clears them. For example, [audio/mpeg, audio/wav] keeps audioOnly true; adding image/png
        // clears both; an empty list leaves both false.
        boolean audioOnly = !accepted.isEmpty();
        boolean imageOnly = !accepted.isEmpty();
        for (String acceptedType : accepted) {
            if (!acceptedType.startsWith("image/")) imageOnly = false;
            if (!acceptedType.startsWith("audio/")) audioOnly = false;
        }
        // 纯图片或纯音频直接走 OPEN_DOCUMENT，其余走 GET_CONTENT + 选择器
        final boolean openDocumentOnly = (imageOnly || audioOnly);
        // OPEN_DOCUMENT goes straight to the system document picker. GET_CONTENT is wrapped in a
        // chooser so the user can pick among the apps that return content.
        Intent contentIntent = new Intent(openDocumentOnly
            ? Intent.ACTION_OPEN_DOCUMENT
            : Intent.ACTION_GET_CONTENT);
        applyChooserTypes(contentIntent, accepted, allowMultiple);
        // EXTRA_INITIAL_URI exists only from API 26, hence the version check; it only suggests the
        // folder the picker starts in.
        if (audioOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            contentIntent.putExtra(
                DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ASounds")
            );
        }
        try {
            startActivityForResult(
                openDocumentOnly
                    ? contentIntent
                    : Intent.createChooser(contentIntent, "选择文件"),
                REQUEST_FILE_CHOOSER
            );
            return true;
        } catch (ActivityNotFoundException ignored) {
            // Reached when no activity handles the first intent: retries with a plain
            // OPEN_DOCUMENT carrying the same types and flags, without a chooser wrapper.
            try {
                final Intent openDocument = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                applyChooserTypes(openDocument, accepted, allowMultiple);
                startActivityForResult(openDocument, REQUEST_FILE_CHOOSER);
                return true;
            } catch (Throwable ignoredFallback) {
                // Nothing could be started, so no result will arrive. The field is cleared and the
                // callback is answered with null here, releasing the web input at once.
                pendingFileChooserCallback = null;
                try { filePathCallback.onReceiveValue(null); } catch (Throwable ignored2) {}
                try {
                    Toast.makeText(this, "未找到系统文件选择器，请从文件管理器分享到本应用",
                        Toast.LENGTH_LONG).show();
                } catch (Throwable ignored2) {}
                return true;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code is consumed here; results for any other code go to
        // super.onActivityResult.
        if (requestCode == REQUEST_FILE_CHOOSER) {
            ValueCallback<Uri[]> callback = pendingFileChooserCallback;
            // The field is cleared before the callback runs, so a new chooser opened from inside
            // the callback is not wiped afterwards.
            pendingFileChooserCallback = null;
            if (callback == null) return;
            Uri[] uris = null;
            // A cancelled pick or a null intent leaves uris null, which the WebView receives as a
            // cancelled selection.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Multi-select results arrive as ClipData, so it is checked first, and getData is
                // used only when ClipData is absent. For example, three picked files give a
                // three-element array in ClipData order.
                if (data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    uris = new Uri[n];
                    for (int i = 0; i < n; i++) {
                        uris[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    uris = new Uri[] { data.getData() };
                }
            }
            callback.onReceiveValue(uris);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 品牌启动覆盖层：白底居中 logo，拦截点击，停留后淡出并移除
    private void showBrandSplashOverlay() {
        // Any failure while building or posting the overlay is swallowed, so the app still starts,
        // just without the splash.
        try {
            final FrameLayout overlay = new FrameLayout(this);
            overlay.setBackgroundColor(Color.WHITE);
            // A clickable overlay consumes touches, so the web page beneath cannot be tapped while
            // the splash shows.
            overlay.setClickable(true);
            ImageView logo = new ImageView(this);
            logo.setImageResource(R.drawable.splash_lockup);
            logo.setScaleType(ImageView.ScaleType.CENTER);
            overlay.addView(logo, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addContentView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // After SPLASH_OVERLAY_MS the alpha animates to 0 over SPLASH_FADE_MS. The end action
            // then detaches the view, so the invisible overlay stops blocking touches. The parent
            // is null-checked before removal.
            overlay.postDelayed(() -> overlay.animate().alpha(0f).setDuration(SPLASH_FADE_MS).withEndAction(() -> {
                ViewGroup parent = (ViewGroup) overlay.getParent();
                if (parent != null) {
                    parent.removeView(overlay);
                }
            }).start(), SPLASH_OVERLAY_MS);
        } catch (Throwable ignored) {}
    }

}
