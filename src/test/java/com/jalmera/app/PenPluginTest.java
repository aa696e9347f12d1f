/*
 * Tests the Pen plugin against a simulated pen that advertises over Bluetooth, holds two
 * recordings, pushes one more and streams live audio. setUp grants Bluetooth permissions, gives
 * WorkManager an executor that never runs work, prepares the pen with generated WAV tones and
 * starts the activity. Tests then post Capacitor messages through the page's message handler.
 * Answers and events are found by scanning the scripts kept by the Scripts shadow for a fromNative
 * call with the matching callback id, polling with waitFor while the main looper is pumped.
 * Imported audio is checked by decoding the staged Ogg Opus file and comparing its length with the
 * source tone.
 */
package com.jalmera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.getcapacitor.MessageHandler;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import stubs.pen.PenDevice;

import stubs.host.AppHost;

/** The Pen plugin's jobs, called through Capacitor's message handler as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PenPluginTest.Scripts.class)
public class PenPluginTest {
    /** Keeps every script the bridge evaluates: its answers and events. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * Appends go through the list's own lock; readers that iterate must hold that lock too, as
         * answer does.
         */
        static final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            seen.add(script);
            // Passing the script on keeps the shadow's normal handling of it.
            super.evaluateJavascript(script, callback);
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PenDevice pen;
    private MessageHandler handler;
    /**
     * Static, so ids keep rising across the tests in the class; each call's answer is told apart
     * by its id.
     */
    private static int nextId;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Cleared so that answer sees only this test's scripts.
        Scripts.seen.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The import pipeline's queue; its executor runs nothing, so enqueued uploads stay queued.
        try {
            // With this executor, enqueued work is accepted but never runs, so sync and standby
            // leave their jobs queued where the tests can check them.
            WorkManager.initialize(app, new Configuration.Builder().setExecutor(r -> { }).build());
        } catch (IllegalStateException alreadyInitialized) {
            // Once a JVM.
        }
        // The live recording is a 1 s, 48 kHz mono tone; the held recordings are 3 s at 44.1 kHz
        // stereo and 2 s at 16 kHz mono, which later tests expect back as 3000 and 2000 ms.
        pen = new PenDevice(wav("live", 1.0, 48000, 1).getPath());
        pen.hold(wav("a", 3.0, 44100, 2).getPath());
        pen.hold(wav("b", 2.0, 16000, 1).getPath());
        pen.advertise();
        AppHost.installWebView();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is the same entry point the page's JavaScript posts to.
        handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    @Test
    public void permissionAndBluetoothSettings() throws Exception {
        // Reported as granted because setUp already granted both Bluetooth permissions.
        assertTrue(ok(call("requestBlePermission", "{}")).getBoolean("granted"));
        ok(call("openBluetoothSettings", "{}"));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void scanFindsTheAdvertisingPen() throws Exception {
        // The scan runs for up to 1000 ms, and its result is read from the device list in status.
        ok(call("scan", "{\"timeoutMs\":1000}"));
        JSONObject device = ok(call("status", "{}")).getJSONArray("devices").getJSONObject(0);
        assertEquals(PenDevice.ADDRESS, device.getString("address"));
        assertEquals(PenDevice.NAME, device.getString("name"));
        ok(call("stopScan", "{}"));
    }

    @Test
    public void connectSavesThePairingThenRenameAndForget() throws Exception {
        connect();
        // The pairing is saved on the plugin's worker once the pen is ready.
        JSONObject status = waitFor(() -> ok(call("status", "{}")), s -> !s.isNull("paired"));
        assertEquals(PenDevice.ADDRESS, status.getString("address"));
        assertEquals(PenDevice.ADDRESS, status.getJSONObject("paired").getString("address"));
        // A name made only of spaces is refused with PEN_NAME.
        assertEquals("PEN_NAME", call("renameDevice", "{\"name\":\"  \"}").getJSONObject("error").getString("code"));
        ok(call("renameDevice", "{\"name\":\"Desk pen\"}"));
        assertEquals("Desk pen", ok(call("status", "{}")).getJSONObject("paired").getString("name"));
        ok(call("disconnect", "{}"));
        // Forgetting after a disconnect clears the saved pairing, so status then reports no paired
        // device.
        ok(call("forgetDevice", "{}"));
        status = ok(call("status", "{}"));
        assertEquals("disconnected", status.getString("state"));
        assertTrue(status.isNull("paired"));
    }

    @Test
    public void listShowsRecordingsAndStatusThePensReport() throws Exception {
        connect();
        JSONArray items = ok(call("list", "{}")).getJSONArray("items");
        assertEquals(2, items.length());
        // The first item is the 3 s recording, and the second is not yet synced.
        assertEquals(3000, items.getJSONObject(0).getLong("durationMs"));
        assertFalse(items.getJSONObject(1).getBoolean("synced"));
        JSONObject status = ok(call("status", "{}"));
        // Battery, pending count and storage are the values the simulated pen reports; a pending
        // count of two matches the two held recordings.
        assertEquals(87, status.getInt("battery"));
        assertEquals(2, status.getInt("devicePendingCount"));
        assertTrue(status.getLong("storageFree") < status.getLong("storageTotal"));
    }

    @Test
    public void syncPullsPackagesAndQueuesEachRecording() throws Exception {
        connect();
        String refused = "{\"names\":[],\"apiBase\":\"https://api-host.example\",\"accessToken\":\"\"}";
        // The first request is refused with TOKEN_REQUIRED; the retry differs only in its access
        // token and starts one import per held recording.
        assertEquals("TOKEN_REQUIRED", call("sync", refused).getJSONObject("error").getString("code"));
        JSONArray started = ok(call("sync", refused.replace("\"accessToken\":\"\"", "\"accessToken\":\"tok\"")))
                .getJSONArray("started");
        assertEquals(2, started.length());
        AudioImportStore store = new AudioImportStore(app);
        long[] inputs = {3000, 2000};
        for (int i = 0; i < 2; i++) {
            JSONObject job = store.read(started.getString(i));
            assertEquals("queued", job.getString("state"));
            // Each job has unique work named audio-import followed by its id, and the no-op
            // executor keeps that work from running.
            assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("audio-import:" + job.getString("id"))
                    .get().isEmpty());
            // Decoded 16 kHz samples divided by 16 give milliseconds, so 48000 samples give 3000
            // ms; a 20 ms tolerance is allowed around the source length, even though the source
            // was 44.1 kHz stereo.
            long decodedMs = decodedSamples(store.stagedFile(job)) / 16;
            assertTrue(job.getString("pen_entry") + " " + decodedMs, Math.abs(decodedMs - inputs[i]) <= 20);
        }
        JSONObject ledger = ok(call("ledgerSnapshot", "{}")).getJSONObject("items");
        // The ledger keys entries by the pen's file name and links the first entry to the first
        // started import.
        assertEquals(started.getString(0), ledger.getJSONObject("REC0001.bin").getString("import_id"));
        JSONArray items = ok(call("list", "{}")).getJSONArray("items");
        assertTrue(items.getJSONObject(0).getBoolean("synced") && items.getJSONObject(1).getBoolean("synced"));
    }

    @Test
    public void standbyImportsTheRecordingThePenPushes() throws Exception {
        connect();
        // The language and summary choice given here are what the pushed recording's job carries,
        // as asserted below.
        ok(call("standby", "{\"apiBase\":\"https://api-host.example\",\"accessToken\":\"tok\",\"language\":\"zh\","
                + "\"generateSummary\":false}"));
        pen.push();
        AudioImportStore store = new AudioImportStore(app);
        // Waits until the store holds a job with a pen entry, since the pushed recording is
        // imported in the background.
        JSONObject job = waitFor(() -> store.list().isEmpty() ? null : store.list().get(0), j -> j.has("pen_entry"));
        assertEquals("REC0003.bin", job.getString("pen_entry"));
        assertEquals("zh", job.getString("language"));
        assertFalse(job.getBoolean("generate_summary"));
        assertEquals("queued", job.getString("state"));
        // About 1000 ms, the length of the live tone passed to PenDevice in setUp.
        assertTrue(Math.abs(decodedSamples(store.stagedFile(job)) / 16 - 1000) <= 20);
    }

    @Test
    public void liveOpusReachesThePageAsPcm16k() throws Exception {
        connect();
        // A recording streamed while the page has no listener is not kept for a later one.
        pen.push();
        AudioImportStore store = new AudioImportStore(app);
        waitFor(() -> store.list().isEmpty() ? null : store.list().get(0), j -> j.has("pen_entry"));
        // Idles so that main-thread work left over from the push runs before the listener is
        // added.
        shadowOf(Looper.getMainLooper()).idle();
        String listener = post("addListener", "{\"eventName\":\"pcm16k\"}");
        // A full round trip after addListener; with no script yet carrying the listener's id,
        // nothing from the earlier push was delivered to it.
        ok(call("status", "{}"));
        assertNull(answer(listener));
        pen.live(200);
        // The first script carrying the listener's id is the live event.
        JSONObject event = waitFor(() -> answer(listener), e -> true).getJSONObject("data");
        assertEquals(16000, event.getInt("sampleRate"));
        // 640 bytes are 320 16-bit samples, which is 20 ms at 16 kHz.
        assertEquals(640, Base64.decode(event.getString("pcmBase64"), Base64.DEFAULT).length);
    }

    private void connect() throws Exception {
        ok(call("connect", "{\"address\":\"" + PenDevice.ADDRESS + "\"}"));
        // Tests act only once status reports ready, not merely once connect has answered.
        waitFor(() -> ok(call("status", "{}")), s -> "ready".equals(s.optString("state")));
    }

    private static JSONObject ok(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // A call that resolves without data gives an empty object, so callers can chain getters.
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    private String post(String method, String options) throws Exception {
        String id = "t" + nextId++;
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "Pen")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        return id;
    }

    private JSONObject call(String method, String options) throws Exception {
        String id = post(method, options);
        // Any answer counts, success or error; ok checks which it is.
        return waitFor(() -> answer(id), a -> true);
    }

    private static JSONObject answer(String id) throws Exception {
        // Iterating a synchronized list requires holding its lock; the whole list is scanned each
        // time, and the first matching script wins.
        synchronized (Scripts.seen) {
            for (String s : Scripts.seen) {
                if (!s.startsWith("window.Capacitor.fromNative(")) continue;
                // 28 characters is the fromNative( prefix, and the final character, the closing
                // parenthesis, is dropped.
                JSONObject data = new JSONObject(s.substring(28, s.length() - 1));
                if (id.equals(data.optString("callbackId"))) return data;
            }
        }
        return null;
    }

    interface Probe {
        JSONObject get() throws Exception;
    }

    private static JSONObject waitFor(Probe probe, Predicate<JSONObject> done) throws Exception {
        // A 20 s deadline in real time; the probe runs at least once, even when the deadline has
        // already passed.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Advances the main looper's virtual clock by 10 ms so that posted callbacks run
            // between probes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            JSONObject value = probe.get();
            // A null probe result means not yet, and the loop keeps going.
            if (value != null && done.test(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + value);
            Thread.sleep(10);
        }
    }

    /** Decodes an Ogg Opus file's audio packets; 16 kHz samples after the pre-skip. */
    static long decodedSamples(File ogg) throws Exception {
        OpusDecoder decoder = new OpusDecoder(16000, 1);
        // 1920 samples hold 120 ms at 16 kHz, the longest Opus frame, so one packet always fits.
        short[] pcm = new short[1920];
        long samples = 0;
        List<byte[]> packets = PenRulesTest.oggPackets(Files.readAllBytes(ogg.toPath()));
        // The first two Ogg Opus packets are the identification and comment headers, not audio.
        for (byte[] p : packets.subList(2, packets.size())) samples += decoder.decode(p, 0, p.length, pcm, 0, 1920, false);
        // Pre-skip is counted at 48 kHz, so dividing by 3 converts it to 16 kHz samples before it
        // is removed.
        return samples - PenOggOpus.PRE_SKIP / 3;
    }

    /** A 16-bit PCM WAV of a tone. */
    File wav(String name, double seconds, int rate, int channels) throws IOException {
        int frames = (int) (seconds * rate);
        // A 44-byte header plus the data: 3.0 s at 44100 Hz stereo is 132300 frames, 529200 data
        // bytes and 529244 bytes in all.
        ByteBuffer b = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, meaning the 36 header bytes after it plus the
        // data; format 1 is PCM, and the byte rate and block align follow from 16-bit samples.
        b.put("RIFF".getBytes()).putInt(36 + frames * channels * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(frames * channels * 2);
        for (int i = 0; i < frames; i++) {
            // Every channel gets the same 440 Hz sample at amplitude 8000.
            for (int c = 0; c < channels; c++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        File file = tmp.newFile(name + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
