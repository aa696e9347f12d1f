/*
 * Robolectric tests that drive the audio import plugin end to end against a stub backend. Files
 * are offered through the shadow content resolver, staged by the plugin or the store, and uploaded
 * by WorkManager workers whose progress is read back from the store's task JSON. startApp runs
 * before each test because it starts the stub server and import API, installs a fresh WorkManager
 * and builds MainActivity, so the plugin comes from the bridge. The Call subclass captures
 * answers, and await spins the main looper in real time because workers finish on their own
 * threads.
 */
package com.jalmera.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.backend.BackendServer;
import stubs.backend.ImportApi;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AudioImportPluginTest {
    /**
     * Base URL sent as apiBase; its host is what the stub server's log lines show, as the DELETE
     * checks below expect.
     */
    private static final String API = "https://api-host.example";
    private Application app;
    private ActivityController<MainActivity> controller;
    private AudioImportPlugin plugin;
    private AudioImportStore store;

    @Before
    public void startApp() throws Exception {
        BackendServer.start();
        ImportApi.install();
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network with the validated capability, so code that
        // checks connectivity sees the device online.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // WorkManager is a process-wide singleton and the last test's one belongs to another
        // application: each test gets its own, as WorkManager.initialize makes it.
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        AppHost.installWebView();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The plugin instance is the one the bridge registered under the name AudioImport, so
        // calls on it go through the same activity.
        plugin = (AudioImportPlugin) controller.get().getBridge().getPlugin("AudioImport").getInstance();
        // A separate store over the same files directory reads what the plugin and workers write;
        // awaitDone explains why reads wait for the run to end.
        store = new AudioImportStore(app);
    }

    @After
    public void clearPartSize() {
        // Tests that shrink the upload part size set this system property, and clearing it keeps
        // the next test on the default size.
        System.clearProperty("backend.importPartSize");
    }

    @Test
    public void pickFilesStagesEachPickedFileAndRejectsAnEmptyOne() throws Exception {
        byte[] audio = bytes(70_000);
        Uri good = offer("talk.m4a", audio);
        Uri empty = offer("empty.m4a", new byte[0]);
        Call call = new Call(new JSObject());
        plugin.pickFiles(call);
        // pickFiles must have launched the document picker; the test answers that exact intent
        // with a clip holding one good file and one empty file.
        Intent picker = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        ClipData clip = ClipData.newRawUri("", good);
        clip.addItem(new ClipData.Item(empty));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, picked);

        // Staged files come back under items and failures under rejected, so the empty file is a
        // rejection and not an error for the whole call.
        JSObject answer = call.await();
        JSONObject item = answer.getJSONArray("items").getJSONObject(0);
        assertEquals("staged", item.getString("state"));
        // Staged payloads live at audio-imports-v1/<id>/original.media in the app's files
        // directory.
        File staged = new File(app.getFilesDir(), "audio-imports-v1/" + item.getString("id") + "/original.media");
        assertArrayEquals(audio, Files.readAllBytes(staged.toPath()));
        JSONObject rejected = answer.getJSONArray("rejected").getJSONObject(0);
        assertEquals("file_unavailable", rejected.getString("category"));
        assertEquals("empty file", rejected.getString("message"));
    }

    @Test
    public void aSharedFileIsStaged() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("audio/mp4");
        share.putExtra(Intent.EXTRA_STREAM, offer("shared.m4a", bytes(5_000)));
        controller.newIntent(share);
        // The store is polled because staging from a share intent finishes after newIntent
        // returns.
        await(() -> store.list().size() == 1);
        assertEquals("share", store.list().get(0).optString("source_kind"));
        assertEquals("staged", store.list().get(0).optString("state"));
    }

    @Test
    public void listTasksShowsStagedTasksNewestFirstAndHidesCancelledOnes() throws Exception {
        String first = stage(bytes(1_000));
        // The pauses give the three tasks distinct creation times, so newest-first order is well
        // defined, and the different sizes give each task its own content.
        Thread.sleep(5);
        String second = stage(bytes(1_001));
        Thread.sleep(5);
        String cancelled = stage(bytes(1_002));
        store.update(cancelled, json -> json.put("state", "cancelled"));
        Call call = new Call(new JSObject());
        plugin.listTasks(call);
        JSONArray items = call.await().getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals(second, items.getJSONObject(0).getString("id"));
        assertEquals(first, items.getJSONObject(1).getString("id"));
    }

    @Test
    public void startImportsUploadsEachTaskUntilTheServerHasItsRecord() throws Exception {
        byte[] audio = bytes(300_000);
        String id = stage(audio);
        // An empty token makes startImports reject with TOKEN_REQUIRED and leaves the task staged.
        Call refused = startImports(id, "");
        assertEquals("TOKEN_REQUIRED", refused.awaitError());
        assertEquals("staged", store.read(id).getString("state"));

        startImports(id, "user-token").await();
        awaitDone(id);
        JSONObject task = store.read(id);
        assertEquals(100, task.getInt("progress"));
        // The server's stored record must equal the original audio, and the local staged copy must
        // be gone once the task is done.
        assertArrayEquals(audio, Files.readAllBytes(ImportApi.stored(task.getString("record_id"))));
        assertFalse(new File(task.getString("path")).exists());
        // The worker ran as foreground work, which WorkManager shows by starting its system
        // foreground service.
        Intent foreground = shadowOf(app).getNextStartedService();
        assertEquals("androidx.work.impl.foreground.SystemForegroundService", foreground.getComponent().getClassName());
    }

    @Test
    public void retryRunsAFailedTaskAgainAndCancelDeletesItOnTheServer() throws Exception {
        byte[] audio = bytes(40_000);
        String id = stage(audio);
        // Puts the task directly into the failed state with the retryable network category, as a
        // failed run would leave it.
        store.update(id, json -> json.put("api_base", API).put("state", "failed").put("error_category", "network"));
        Call retry = new Call(new JSObject().put("id", id).put("accessToken", "user-token"));
        plugin.retry(retry);
        retry.await();
        awaitDone(id);
        assertEquals(1, store.read(id).getInt("retry_count"));

        // The server id is read before cancelling because cancel removes the task and its
        // directory.
        String serverId = store.read(id).getString("server_id");
        Call cancel = new Call(new JSObject().put("id", id));
        plugin.cancel(cancel);
        cancel.await();
        await(() -> !new File(app.getFilesDir(), "audio-imports-v1/" + id).exists() && runEnded(id));
        assertTrue(BackendServer.log().contains("DELETE api-host.example " + ImportApi.PREFIX + "/" + serverId));
    }

    @Test
    public void cancellingTheRunningWorkStopsTheUploadAndDeletesTheImportOnTheServer() throws Exception {
        // 1024-byte parts split 2 000 000 bytes into 1954 parts, so the upload is still running
        // when the work is cancelled.
        System.setProperty("backend.importPartSize", "1024");
        String id = stage(bytes(2_000_000));
        int logged = BackendServer.log().size();
        startImports(id, "user-token").await();
        await(() -> "uploading".equals(state(id)));
        // The notification's cancel action cancels the running work by its id.
        WorkManager manager = WorkManager.getInstance(app);
        // Unique work is named audio-import: plus the task id, and its first WorkInfo is the
        // running upload.
        manager.cancelWorkById(manager.getWorkInfosForUniqueWork("audio-import:" + id).get().get(0).getId());
        await(() -> !new File(app.getFilesDir(), "audio-imports-v1/" + id).exists() && runEnded(id));
        List<String> requests = BackendServer.log();
        requests = requests.subList(logged, requests.size());
        assertTrue(requests.stream().anyMatch(line -> line.startsWith("DELETE api-host.example " + ImportApi.PREFIX + "/")));
        // A cancelled run must delete the import on the server and must never call the complete
        // endpoint.
        assertTrue(requests.stream().noneMatch(line -> line.endsWith("/complete")));
    }

    @Test
    public void aResumedImportSendsOnlyThePartsTheServerLacks() throws Exception {
        // 65536-byte parts split 150 000 bytes into part 0 (bytes 0 to 65535), part 1 (65536 to
        // 131071) and part 2 (131072 to 149999, which is 18 928 bytes).
        System.setProperty("backend.importPartSize", "65536");
        byte[] audio = bytes(150_000);
        String id = stage(audio);
        JSONObject task = store.read(id);
        // An earlier run created the session and sent part 1 before it stopped.
        JSONObject session = http("POST", ImportApi.PREFIX, "Authorization", "Bearer user-token", new JSONObject()
                .put("client_ref", id).put("filename", "a.m4a").put("size_bytes", audio.length)
                .put("content_sha256", task.getString("sha256")).put("part_size", 4194304).toString().getBytes());
        byte[] part1 = java.util.Arrays.copyOfRange(audio, 65536, 131072);
        String parts = ImportApi.PREFIX + "/" + session.getString("id") + "/parts/";
        // Part 1 is sent with the session's import token and its own SHA-256 hex digest in
        // X-Part-Sha256.
        HttpsURLConnection put = open("PUT", parts + 1, "X-Import-Token", session.getString("import_token"));
        put.setRequestProperty("X-Part-Sha256", sha256(part1));
        send(put, part1);

        startImports(id, "user-token").await();
        awaitDone(id);
        List<String> sent = BackendServer.log().stream().filter(line -> line.startsWith("PUT") && line.contains(parts))
                .map(line -> line.substring(line.lastIndexOf('/') + 1)).collect(Collectors.toList());
        // The PUTs for this session's parts appear in log order: 1 from the earlier run, then only
        // 0 and 2 from the worker, so part 1 was not sent again.
        assertEquals(List.of("1", "0", "2"), sent);
        assertArrayEquals(audio, Files.readAllBytes(ImportApi.stored(store.read(id).getString("record_id"))));
    }

    /**
     * Builds startImports options for one task, with the test API base and summary generation off,
     * and returns the call unawaited so a test can check either answer.
     */
    private Call startImports(String id, String token) throws Exception {
        Call call = new Call(new JSObject().put("ids", new JSArray().put(id)).put("apiBase", API)
                .put("accessToken", token).put("generateSummary", false));
        plugin.startImports(call);
        return call;
    }

    /**
     * Returns an empty string when the task can't be read, for example after it was deleted, so
     * polling conditions just stay false.
     */
    private String state(String id) {
        try {
            return store.read(id).getString("state");
        } catch (Exception e) {
            return "";
        }
    }

    private String stage(byte[] data) throws Exception {
        return store.stage(offer("a.m4a", data), "picker").id;
    }

    private Uri offer(String name, byte[] data) {
        // A random path segment makes each offered URI distinct, so registering a stream never
        // replaces an earlier one.
        Uri uri = Uri.parse("content://picker/document/" + new Random().nextInt(1 << 30) + "/" + name);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        return uri;
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the bytes repeatable: equal sizes give equal content, and
        // different sizes give different content.
        new Random(size).nextBytes(data);
        return data;
    }

    private static HttpsURLConnection open(String method, String path, String header, String value) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(API + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty(header, value);
        return connection;
    }

    private static JSONObject http(String method, String path, String header, String value, byte[] body) throws Exception {
        return send(open(method, path, header, value), body);
    }

    /**
     * Writes the body, asserts HTTP 200 and returns the data object of the JSON reply, which is
     * where the session's id and import_token are read.
     */
    private static JSONObject send(HttpsURLConnection connection, byte[] body) throws Exception {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, connection.getResponseCode());
        return new JSONObject(new String(connection.getInputStream().readAllBytes())).getJSONObject("data");
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Waits until the task is done and its worker run has ended: the worker marks the task done
     * before it deletes the local copy, and the store's manifest is not shared between instances.
     */
    private void awaitDone(String id) throws InterruptedException {
        await(() -> "done".equals(state(id)) && runEnded(id));
    }

    /**
     * True when every WorkInfo for the task's unique work is finished, including when there is
     * none; a failed lookup counts as not ended.
     */
    private boolean runEnded(String id) {
        try {
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("audio-import:" + id).get()) {
                if (!info.getState().isFinished()) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper in real time until the condition holds (the worker runs on its own threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Fails after 20 seconds; each round advances the main looper by 50 ms of fake time, then
        // sleeps 20 ms of real time so worker threads can progress.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** A plugin call as the bridge makes it, keeping its answer. */
    private static final class Call extends PluginCall {
        /**
         * Volatile because the plugin may answer from another thread while await polls on the test
         * thread.
         */
        private volatile JSObject result;
        private volatile String errorCode;

        Call(JSObject options) {
            // No message handler is given, so resolve and reject are overridden to keep the answer
            // here instead of sending it to a page.
            super(null, "AudioImport", "1", "method", options);
        }

        @Override
        public void resolve(JSObject data) {
            result = data;
        }

        @Override
        public void reject(String msg, String code, Exception ex, JSObject data) {
            // String.valueOf turns a null code into the text null, so a rejection without a code
            // still ends the wait.
            errorCode = String.valueOf(code);
        }

        JSObject await() throws InterruptedException {
            AudioImportPluginTest.await(() -> result != null || errorCode != null);
            // Any rejection fails the test, whereas awaitError returns the code whichever answer
            // came and leaves the check to the caller.
            assertEquals(null, errorCode);
            return result;
        }

        String awaitError() throws InterruptedException {
            AudioImportPluginTest.await(() -> result != null || errorCode != null);
            return errorCode;
        }
    }
}
