/*
 * Exercises the MnemoNative plugin's update methods against a local test backend that serves a
 * build's version and APK file. Before each test, a fixed 200,000-byte random APK is written to a
 * temporary file and the activity is started. Each test then tells UpdateApi what to serve and
 * calls a plugin method through the bridge with the call helper. That helper returns either the
 * resolved data or the reject code and message. Results are checked on the answer, on the intents
 * the application started and on the files in the cache directory.
 */
package com.jalmera.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;
import stubs.backend.UpdateApi;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MnemoNativePluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;
    private Path apk;
    private byte[] apkBytes;

    @Before
    public void startApp() throws Exception {
        BackendServer.start();
        apkBytes = new byte[200_000];
        // A fixed seed makes the APK bytes identical on every run, so the byte comparison in the
        // install test is repeatable.
        new Random(7).nextBytes(apkBytes);
        apk = folder.newFile("build.apk").toPath();
        Files.write(apk, apkBytes);
        AppHost.installWebView();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void checkUpdateComparesTheNewestBuildWithTheInstalledOne() throws Exception {
        // The served version code 2402 is above the installed 2401 that the answer reports, so an
        // update is expected.
        UpdateApi.serve(2402, "2.34.0", apk, null);
        JSObject answer = call("checkUpdate", new JSObject());
        assertEquals("2.33.0", answer.getString("versionName"));
        assertEquals(2401, answer.getInt("versionCode"));
        assertEquals("2.34.0", answer.getString("latestVersionName"));
        assertEquals(2402, answer.getInt("latestVersionCode"));
        assertTrue(answer.getBoolean("hasUpdate"));

        // Serving the installed version code makes hasUpdate false.
        UpdateApi.serve(2401, "2.33.0", apk, null);
        assertFalse(call("checkUpdate", new JSObject()).getBoolean("hasUpdate"));
    }

    @Test
    public void triggerSelfUpdateHandsTheCheckedApkToTheInstaller() throws Exception {
        UpdateApi.serve(2402, "2.34.0", apk, null);
        // The callback id passed in comes back in the resolved data.
        assertEquals("cb-1", call("triggerSelfUpdate", new JSObject().put("cbId", "cb-1")).getString("cbId"));
        // The installer intent is started on the application, not on the activity, so it is read
        // from the application's shadow.
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("com.jalmera.app.fileprovider", installer.getData().getAuthority());
        // The content URI is resolved through the file provider; its display name names a file in
        // the cache directory, and that file must match the served bytes exactly.
        try (Cursor cursor = activity.getContentResolver().query(installer.getData(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            String name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            assertArrayEquals(apkBytes, Files.readAllBytes(new File(activity.getCacheDir(), name).toPath()));
        }

        UpdateApi.serve(2401, "2.33.0", apk, null);
        // An APK that is not newer is refused with UPDATE_NOT_NEWER, and no installer starts, as
        // the null next intent shows.
        assertEquals("UPDATE_NOT_NEWER", call("triggerSelfUpdate", new JSObject().put("cbId", "cb-2")).getString("code"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void apkWithAnotherSha256IsRefusedAndDeleted() throws Exception {
        UpdateApi.serve(2402, "2.34.0", apk, "00".repeat(32));
        // With a declared SHA-256 other than the file's, the plugin rejects with
        // UPDATE_VERIFY_FAILED, starts no installer and deletes the downloaded file named after
        // the version code.
        assertEquals("UPDATE_VERIFY_FAILED", call("triggerSelfUpdate", new JSObject().put("cbId", "cb-3")).getString("code"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(new File(activity.getCacheDir(), "mnemo-2402.apk").exists());
    }

    /** Calls the plugin through the bridge, as the page's message does, and waits for its answer. */
    private JSObject call(String method, JSObject options) throws Exception {
        BlockingQueue<JSObject> answers = new LinkedBlockingQueue<>();
        // The call has no message handler; resolve and reject are overridden to put the outcome on
        // the queue. A reject is turned into an object holding its code and message, so one return
        // type covers both outcomes.
        PluginCall call = new PluginCall(null, "MnemoNative", "1", method, options) {
            @Override
            public void resolve(JSObject data) {
                answers.add(data);
            }

            @Override
            public void reject(String msg, String code, Exception ex, JSObject data) {
                answers.add(new JSObject().put("code", code).put("message", msg));
            }
        };
        activity.getBridge().callPluginMethod("MnemoNative", method, call);
        // Runs up to 500 rounds of an idle plus a 20 ms wait, about 10 seconds in all; the idle
        // runs main-thread work the plugin posts, and the timed poll waits for work on other
        // threads.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JSObject answer = answers.poll(20, TimeUnit.MILLISECONDS);
            if (answer != null) return answer;
        }
        throw new AssertionError("no answer to " + method);
    }
}
