/*
 * Drives the RecordingBridge plugin from the page's side in recording tests. The constructor
 * resets the process-wide recording engine, grants permissions, fakes free storage, starts the
 * activity and registers listeners. call and ok then post a message and pump run until the answer
 * arrives. run is the only reader of the recorded scripts: it parses each new fromNative script
 * once and files it under answers or, when its callback id belongs to a listener, into events.
 * Static helpers set the fake microphone's input and build test tones.
 */
package com.jalmera.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.AppHost;

/** The page's side of the bridge in tests: posts plugin calls as the page's JS does, collects answers and events. */
final class PageDriver {
    /** Every script the app evaluates, kept by the host's WebView shadow. */
    private static final List<String> scripts = AppHost.scripts;

    final MainActivity activity;
    /**
     * Maps the callback id of each addListener call to its event name; later scripts carrying that
     * id are events, not answers.
     */
    private final Map<String, String> listeners = new HashMap<>();
    private final Map<String, JSONObject> answers = new HashMap<>();
    final List<JSONObject> events = new ArrayList<>();
    /**
     * Ids start at 1 and rise with each post, so every message's answer can be matched to it.
     */
    private int nextId = 1;
    /**
     * How many recorded scripts run has already parsed, so each script is handled once.
     */
    private int seen;

    PageDriver(String... eventNames) throws Exception {
        // The shared script list is cleared so that seen, starting at 0, lines up with this test's
        // first script.
        scripts.clear();
        // A new engine for this test's application (the engine is a process-wide singleton).
        ReflectionHelpers.setStaticField(NativeRecordingEngine.class, "instance", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.POST_NOTIFICATIONS);
        // Reports 4096 MB of free space for the app's files directory before the activity starts.
        freeMb(4096);
        AppHost.installWebView();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String event : eventNames) {
            // The addListener answer is not awaited; only its id is kept, so run can route the
            // later events.
            String id = post("addListener", new JSONObject().put("eventName", event));
            listeners.put(id, event);
        }
    }

    static void freeMb(long mb) {
        // Computes the block count for mb megabytes. The total passed next is the larger of blocks
        // and 1 << 20, so free and available space never exceed it.
        int blocks = (int) (mb * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), Math.max(blocks, 1 << 20), blocks, blocks);
    }

    /** The microphone hears these PCM bytes as fast as they are read, then nothing. */
    static void microphone(byte[] pcm) {
        // Read position shared by every read; it is atomic because the app may read from a thread
        // other than the test's.
        AtomicInteger position = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Reads at most 3200 bytes per call, 100 ms of the 16 kHz mono 16-bit PCM that
                // tone builds; once every byte has been read, n drops to zero or below.
                int n = Math.min(Math.min(size, 3200), pcm.length - position.get());
                if (n <= 0) {
                    // Sleeps briefly and reports no data, so a reader that loops on empty reads
                    // does not spin.
                    sleep(5);
                    return 0;
                }
                System.arraycopy(pcm, position.getAndAdd(n), data, offset, n);
                return n;
            }
        });
    }

    /** 16 kHz mono 16-bit sine of the given length and amplitude. */
    static byte[] tone(double seconds, int amplitude) {
        // Two bytes per sample: 1.5 seconds gives 24000 samples and 48000 bytes.
        byte[] pcm = new byte[(int) (seconds * 16000) * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) Math.round(amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Little-endian: the low byte comes first, then the high byte from the shift.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** Calls a RecordingBridge method and returns its answer (success, data or error). */
    JSONObject call(String method, JSONObject options) throws Exception {
        String id = post(method, options);
        // Waits up to 30 seconds of real time, pumping in 20 ms slices; an answer appears in
        // answers only after run has parsed it.
        long end = System.currentTimeMillis() + 30000;
        while (!answers.containsKey(id) && System.currentTimeMillis() < end) run(20);
        if (!answers.containsKey(id)) throw new AssertionError("no answer to " + method);
        return answers.get(id);
    }

    /** The answer's data; fails on an error answer. */
    JSONObject ok(String method, JSONObject options) throws Exception {
        JSONObject answer = call(method, options);
        // A missing success field counts as a failure.
        if (!answer.optBoolean("success")) throw new AssertionError(method + ": " + answer);
        return answer.getJSONObject("data");
    }

    List<JSONObject> events(String name) {
        List<JSONObject> matching = new ArrayList<>();
        // An entry without object data adds null, because optJSONObject returns null.
        for (JSONObject e : events) if (name.equals(e.optString("event"))) matching.add(e.optJSONObject("data"));
        return matching;
    }

    /** Runs the main looper for ms of real time, the app's clock following it. */
    void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // A do-while loop, so even run(0) pumps once.
        do {
            // Advances the looper's virtual clock by 10 ms and runs the main-thread tasks that
            // fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            List<String> pending;
            // The new scripts are copied and the mark moved under the list's lock, so no script
            // added meanwhile is skipped or read twice.
            synchronized (scripts) {
                pending = new ArrayList<>(scripts.subList(seen, scripts.size()));
                seen = scripts.size();
            }
            for (String script : pending) {
                // Only answer and event deliveries are parsed; bootstrap and other scripts are
                // skipped.
                if (!script.startsWith("window.Capacitor.fromNative(")) continue;
                // 28 is the length of the window.Capacitor.fromNative( prefix, and the dropped
                // last character is its closing parenthesis, which leaves the JSON payload.
                JSONObject data = new JSONObject(script.substring(28, script.length() - 1));
                String event = listeners.get(data.optString("callbackId"));
                // Listener events are kept in arrival order; an answer replaces any earlier one
                // with the same id.
                if (event != null) events.add(new JSONObject().put("event", event).put("data", data.opt("data")));
                else answers.put(data.optString("callbackId"), data);
            }
            // A real sleep, so threads outside the looper make progress between pumps.
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private String post(String method, JSONObject options) throws Exception {
        String id = String.valueOf(nextId++);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "RecordingBridge").put("methodName", method).put("options", options);
        Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // The JavaScript interface is called reflectively by name, so all it needs is a public
        // postMessage(String).
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
        return id;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
