package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.jalmera.app.MainActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import stubs.backend.BackendServer;
import stubs.backend.Collector;

/**
 * Stand-in for the device: the start command. It runs MainActivity under Robolectric (the host)
 * and does the host's part only: the installed WebView, the user's permission answers (granted),
 * the page load (onPageFinished, as a WebView calls it), and device inputs. It reads the page's
 * plugin calls as JSON lines from the file named on the command line, posts each to Capacitor's
 * message handler as the page's JS does, and prints each result and each event the page gets.
 *
 * <p>A line is either a plugin call, {"plugin":"RecordingBridge","method":"getStatus","options":{}},
 * optionally with "waitMs" (how long to keep the app running after its answer), or a host action,
 * {"host":"NAME", ...}, handled by the action registered under that name (for example "sleep").
 * Listeners are added as the page's injected bridge scripts add them.
 *
 * <p>Usage: AppHost CALLS.jsonl [key=value ...]; the key=value pairs become {@link #args}.
 */
public final class AppHost {
    /** The command line's key=value pairs, for the device stand-ins. */
    public static final Map<String, String> args = new HashMap<>();
    /** Host actions by name; each gets the line's JSON. */
    public static final Map<String, Consumer<JSONObject>> actions = new HashMap<>();
    /** Run before the activity is built (device stand-ins set themselves up here). */
    public static final List<Runnable> beforeStart = new ArrayList<>();
    /** The data of each plugin method's latest successful answer, by "Plugin.method". */
    public static final Map<String, JSONObject> results = new HashMap<>();
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] argv) throws Exception {
        // Robolectric loads the host again in its own class loader: the command line goes by
        // system properties.
        System.setProperty("host.argv", String.join("\n", argv));
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.err.println("HOST FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device's installed WebView, which Capacitor's bridge checks before it loads the page. */
    public static void installWebView() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /** Records every script the app evaluates in the page (the stock shadow keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebViewShadow extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = RecordingWebViewShadow.class)
    public static class Run {
        private final Map<String, String> listeners = new HashMap<>();
        private final Map<String, JSONObject> answers = new HashMap<>();
        private int printed;
        private int nextId = 1;
        private long lastTick;
        private WebView webView;

        @Test
        public void run() throws Exception {
            String[] argv = System.getProperty("host.argv").split("\n");
            for (int i = 1; i < argv.length; i++) {
                int eq = argv[i].indexOf('=');
                if (eq > 0) args.put(argv[i].substring(0, eq), argv[i].substring(eq + 1));
            }
            Collector.install();
            BackendServer.start();
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR, Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            installWebView();
            // The system creates the app's manifest content providers (androidx.startup's among them) as its process starts.
            for (android.content.pm.ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers) app.getContentResolver().acquireContentProviderClient(provider.authority).close();
            actions.put("sleep", line -> runFor(line.optLong("ms", 1000)));
            stubs.audio.AudioDevices.install();
            stubs.update.UpdateHost.install();
            stubs.recording.RecordingDevice.install();
            stubs.pen.PenDevice.install();
            stubs.imports.DocumentPicker.install();
            stubs.rum.RumPage.install();
            beforeStart.forEach(Runnable::run);

            Intent launch = new Intent(Intent.ACTION_MAIN);
            String link = args.get("link");
            if (link != null) launch = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
            webView = controller.get().getBridge().getWebView();
            lastTick = System.currentTimeMillis();
            runFor(100);
            // The page finishes loading: the WebView calls its client's onPageFinished.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
            runFor(100);
            System.out.println("STARTED " + webView.getUrl());

            for (String raw : Files.readAllLines(Path.of(argv[0]), StandardCharsets.UTF_8)) {
                if (raw.isBlank() || raw.startsWith("#")) continue;
                // ${key} in a line is replaced by the key=value argument of that name.
                for (Map.Entry<String, String> arg : args.entrySet()) raw = raw.replace("${" + arg.getKey() + "}", arg.getValue());
                JSONObject line = new JSONObject(fill(raw));
                if (line.has("host")) {
                    Consumer<JSONObject> action = actions.get(line.getString("host"));
                    if (action == null) throw new IllegalArgumentException("no host action " + line.getString("host"));
                    System.out.println("HOST " + line);
                    action.accept(line);
                } else {
                    call(line.getString("plugin"), line.getString("method"), line.optJSONObject("options"),
                            line.optLong("timeoutMs", 30000));
                }
                runFor(line.optLong("waitMs", 0));
            }
            runFor(200);
            controller.pause().stop().destroy();
        }

        /** Posts one call as the page's JS does and runs the app until it is answered. */
        private void call(String plugin, String method, JSONObject options, long timeoutMs) throws Exception {
            String id = String.valueOf(nextId++);
            JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                    .put("pluginId", plugin).put("methodName", method)
                    .put("options", options == null ? new JSONObject() : options);
            System.out.println("CALL " + plugin + "." + method + " " + message.get("options"));
            // A listener's call stays open and is answered only by its events: they print as EVENT lines.
            if ("addListener".equals(method)) listeners.put(id, plugin + "." + message.getJSONObject("options").optString("eventName"));
            Object bridge = shadowOf(webView).getJavascriptInterface("androidBridge");
            bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
            if (listeners.containsKey(id)) return;
            long end = System.currentTimeMillis() + timeoutMs;
            while (!answers.containsKey(id) && System.currentTimeMillis() < end) runFor(20);
            if (!answers.containsKey(id)) System.out.println("NO ANSWER " + plugin + "." + method);
        }

        /** Runs the main looper for ms of real time, with the app's clock following it. */
        private void runFor(long ms) {
            long end = System.currentTimeMillis() + ms;
            do {
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, now - lastTick)));
                lastTick = now;
                try {
                    drainScripts();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                if (System.currentTimeMillis() < end) sleep(10);
            } while (System.currentTimeMillis() < end);
        }

        private static final Pattern PLUGIN_VAR = Pattern.compile("var (\\w+) ?= ?window\\.Capacitor[^;]*Plugins\\.(\\w+);");
        private static final Pattern ADD_LISTENER = Pattern.compile("(\\w+)\\.addListener\\('(\\w+)'");

        /** Prints what the page gets, and adds the listeners the injected bridge scripts add. */
        private void drainScripts() throws JSONException {
            List<String> pending;
            synchronized (scripts) {
                pending = new ArrayList<>(scripts.subList(printed, scripts.size()));
                printed = scripts.size();
            }
            for (String script : pending) {
                if (script.startsWith("window.Capacitor.fromNative(")) {
                    answer(new JSONObject(script.substring(28, script.length() - 1)));
                    continue;
                }
                Map<String, String> vars = new HashMap<>();
                Matcher v = PLUGIN_VAR.matcher(script);
                while (v.find()) vars.put(v.group(1), v.group(2));
                Matcher l = ADD_LISTENER.matcher(script);
                while (l.find()) {
                    String plugin = vars.get(l.group(1));
                    if (plugin != null) addListener(plugin, l.group(2));
                }
            }
        }

        private void addListener(String plugin, String event) throws JSONException {
            String id = String.valueOf(nextId++);
            listeners.put(id, plugin + "." + event);
            JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                    .put("pluginId", plugin).put("methodName", "addListener")
                    .put("options", new JSONObject().put("eventName", event));
            try {
                Object bridge = shadowOf(webView).getJavascriptInterface("androidBridge");
                bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private void answer(JSONObject data) throws JSONException {
            String id = data.optString("callbackId");
            String event = listeners.get(id);
            if (event != null) {
                if (data.has("data")) System.out.println("EVENT " + event + " " + data.get("data"));
                return;
            }
            answers.put(id, data);
            String name = data.optString("pluginId") + "." + data.optString("methodName");
            if (data.optBoolean("success")) {
                if (data.optJSONObject("data") != null) results.put(name, data.getJSONObject("data"));
                System.out.println("RESULT " + name + " " + data.opt("data"));
            } else {
                System.out.println("ERROR " + name + " " + data.opt("error"));
            }
        }

        private static final Pattern RESULT_REF = Pattern.compile("\\{\\{(\\w+\\.\\w+)((?:\\.\\w+)+)}}");

        /** Replaces {{Plugin.method.path.to.field}} with that field of the method's last result. */
        private String fill(String raw) {
            Matcher m = RESULT_REF.matcher(raw);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                Object value = results.get(m.group(1));
                for (String key : m.group(2).substring(1).split("\\.")) {
                    value = value instanceof JSONObject ? ((JSONObject) value).opt(key)
                            : value instanceof org.json.JSONArray ? ((org.json.JSONArray) value).opt(Integer.parseInt(key)) : null;
                }
                m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(value)));
            }
            return m.appendTail(out).toString();
        }

        private static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
