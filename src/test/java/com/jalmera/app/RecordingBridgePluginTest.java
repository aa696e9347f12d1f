/*
 * Runs each RecordingBridge job through PageDriver, the way the page calls it: a named method with
 * JSON arguments, answered with JSON, while the named events are collected for later checks.
 * Recordings live under the app's files directory in recordings-v1/<id>, and RecordingSessionStore
 * is read directly to check the manifest state each job leaves behind. Audio comes from a PCM tone
 * given to PageDriver.microphone before a start or resume. Page time advances only through
 * page.run, which lets the engine consume that tone. Other tests trigger system events through
 * Robolectric shadows, such as audio focus, network callbacks, broadcasts and started-service
 * intents.
 */
package com.jalmera.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.CalendarContract;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.host.AppHost;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.backend.BackendServer;
import stubs.backend.UploadGateway;
import stubs.recording.CalendarProvider;

/** One test for each RecordingBridge job, driven through the bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebViewShadow.class)
public class RecordingBridgePluginTest {
    /**
     * The one Robolectric application shared by the bridge, the store and every shadow used here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a JSON object from alternating key and value arguments; an odd count fails with an
     * index error.
     */
    private static JSONObject o(Object... pairs) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        return json;
    }

    /**
     * The session directory the engine and RecordingSessionStore use for a given id.
     */
    private File dir(String id) {
        return new File(app.getFilesDir(), "recordings-v1/" + id);
    }

    /**
     * The microphone is loaded before startRecording, so the 300 ms run lets the engine take in
     * the whole tone.
     */
    private String recordTone(PageDriver page, double seconds) throws Exception {
        PageDriver.microphone(PageDriver.tone(seconds, 8000));
        String id = page.ok("startRecording", o()).getString("id");
        page.run(300);
        return id;
    }

    @Test
    public void recordsPausesResumesAndStopsIntoM4a() throws Exception {
        // Only these four events are collected, and events() for any other name is empty.
        PageDriver page = new PageDriver("level", "pcm16k", "segmentClosed", "stateChanged");
        String id = recordTone(page, 1.5);
        assertTrue(page.ok("pauseRecording", o()).getBoolean("ok"));
        assertTrue(page.ok("resumeRecording", o()).getBoolean("ok"));
        page.run(200);
        JSONObject done = page.ok("stopRecording", o());
        File m4a = new File(done.getString("path"));
        assertEquals(new File(dir(id), "recording.m4a"), m4a);
        assertFalse(new File(dir(id), "recording.wav").exists());
        // The duration follows the tone's length, not the time the test ran.
        assertEquals(1.5, done.getDouble("durationSec"), 0.001);
        // Robolectric's codec stands in for the AAC encoder and passes the PCM through.
        assertEquals(48000, done.getLong("sizeBytes"));
        // The peak is the tone's amplitude, give or take one.
        assertEquals(8000, done.getInt("peakAbs"), 1);
        assertFalse(done.getBoolean("isSilent"));
        assertTrue(new RecordingSessionStore(app).read(id).getString("compress_result").startsWith("ok"));
        assertFalse(page.events("level").isEmpty());
        assertFalse(page.events("pcm16k").isEmpty());
        // The pause did not close a segment, since the first closed one holds all 48000 bytes.
        assertEquals(48000, page.events("segmentClosed").get(0).getLong("bytes"));
        StringBuilder states = new StringBuilder();
        for (JSONObject s : page.events("stateChanged")) states.append(s.getString("state")).append(' ');
        // The last state is ready, not stopped, once the file is finalised.
        assertEquals("recording paused recording ready ", states.toString());
    }

    @Test
    public void cancelAndDiscardDeleteSessionsThatGetStatusReports() throws Exception {
        PageDriver page = new PageDriver();
        // Cancelling a session still recording removes its directory, and status then reports no
        // session at all.
        String id = recordTone(page, 0.5);
        JSONObject status = page.ok("getStatus", o());
        assertTrue(status.getBoolean("recording"));
        assertEquals(id, status.getJSONObject("session").getString("id"));
        assertTrue(page.ok("cancelRecording", o()).getBoolean("ok"));
        assertFalse(dir(id).exists());
        assertFalse(page.ok("getStatus", o()).has("session"));

        String done = recordTone(page, 0.5);
        page.ok("stopRecording", o());
        // Discard works by id on a session that was already stopped.
        assertTrue(page.ok("discardRecording", o("id", done)).getBoolean("ok"));
        assertFalse(dir(done).exists());
    }

    @Test
    public void listsRecoversAndResumesAnInterruptedSession() throws Exception {
        PageDriver page = new PageDriver();
        // A session left by a process that died: one finished segment and a torn temporary one.
        String id = new RecordingSessionStore(app).create(16000, 1, 16).getString("session_id");
        Files.write(new File(dir(id), "segment-00000.pcm").toPath(), PageDriver.tone(1.0, 8000));
        // The torn temporary segment has an odd byte count to check that recovery keeps only whole
        // 16-bit samples.
        Files.write(new File(dir(id), "segment-00001.pcm.tmp").toPath(), new byte[16001]);

        JSONArray items = page.ok("listRecoverable", o()).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals(id, items.getJSONObject(0).getString("id"));
        // The temporary file counts as a segment alongside the finished one.
        assertEquals(2, items.getJSONObject(0).getInt("segmentCount"));

        JSONObject recovered = page.ok("recoverRecording", o("id", id));
        assertEquals("ready", recovered.getString("state"));
        // 32000 bytes from the finished segment plus 16000 whole samples' worth from the temporary
        // one give 48000 bytes, which is 1.5 s.
        assertEquals(1.5, recovered.getDouble("durationSec"), 0.001);
        assertEquals(48000, new File(recovered.getString("path")).length());

        PageDriver.microphone(PageDriver.tone(0.5, 8000));
        assertEquals("recording", page.ok("resumeRecoverableRecording", o("id", id)).getString("state"));
        page.run(300);
        JSONObject done = page.ok("stopRecording", o());
        // Resuming appends a third segment rather than reopening the recovered ones.
        assertEquals(3, done.getInt("segmentCount"));
        assertEquals(2.0, done.getDouble("durationSec"), 0.001);
        // The new 0.5 s adds 16000 bytes to the recovered 48000.
        assertEquals(64000, done.getLong("sizeBytes"));
    }

    @Test
    public void autoPausesOnFocusLossUnpluggingAndLowStorage() throws Exception {
        PageDriver page = new PageDriver("warning");
        // A long tone keeps audio arriving while the interruptions below are raised.
        recordTone(page, 29.5);
        page.run(1500);
        // A transient focus loss is enough to pause; it goes through the listener the engine
        // registered with AudioManager.
        shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(page.ok("getStatus", o()).getBoolean("paused"));
        page.ok("resumeRecording", o());
        // The broadcast is scoped to the app's package so the engine's receiver gets it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setPackage(app.getPackageName()));
        // The receiver runs only when the looper is run, hence the short run before the status
        // check.
        page.run(100);
        assertTrue(page.ok("getStatus", o()).getBoolean("paused"));
        // Resuming is refused below the reserve; the next segment is refused when space runs out.
        PageDriver.freeMb(32);
        // At 32 MB free the resume is refused with an error rather than a paused answer.
        assertEquals("LOW_STORAGE_BLOCKED", page.call("resumeRecording", o()).getJSONObject("error").getString("message"));
        PageDriver.freeMb(34);
        page.ok("resumeRecording", o());
        PageDriver.freeMb(32);
        PageDriver.microphone(PageDriver.tone(1.0, 8000));
        // With space back at 32 MB, the further second of tone needs a new segment, which is
        // refused.
        page.run(300);
        JSONObject session = page.ok("getStatus", o()).getJSONObject("session");
        assertEquals("paused_storage", session.getString("state"));
        // Only the first segment exists, and the session rests in a storage-specific paused state.
        assertEquals(1, session.getInt("segmentCount"));
        StringBuilder codes = new StringBuilder();
        for (JSONObject w : page.events("warning")) codes.append(w.getString("code")).append(' ');
        // The warnings arrive in the order the conditions were raised, with the low-storage
        // warning before the block.
        assertEquals("AUDIO_FOCUS_LOST AUDIO_ROUTE_CHANGED LOW_STORAGE_WARNING LOW_STORAGE_BLOCKED ", codes.toString());
    }

    @Test
    public void warnsNearTheMaximumDurationAndStopsAtIt() throws Exception {
        PageDriver page = new PageDriver("warning");
        RecordingSessionStore store = new RecordingSessionStore(app);
        String[] ids = new String[2];
        // Session lengths in seconds; at 32000 bytes a second, the first starts at the warning
        // point and the second at the cap.
        long[] keptSeconds = {NativeRecordingEngine.WARN_SESSION_SECONDS, NativeRecordingEngine.MAX_SESSION_SECONDS};
        for (int i = 0; i < 2; i++) {
            JSONObject manifest = store.create(16000, 1, 16);
            ids[i] = manifest.getString("session_id");
            // The segment file holds only 3200 bytes, while the manifest claims the full length,
            // so the limit checks go by the manifest's byte count.
            Files.write(store.segment(ids[i], 0).toPath(), new byte[3200]);
            manifest.getJSONArray("segments").put(o("index", 0, "file", "segment-00000.pcm",
                    "bytes", keptSeconds[i] * 32000, "complete", true));
            store.write(manifest);
        }
        PageDriver.microphone(PageDriver.tone(0.5, 8000));
        page.ok("resumeRecoverableRecording", o("id", ids[0]));
        page.run(300);
        // Events accumulate across sessions, so the first session's warning is at index 0 and the
        // second's follow it.
        assertEquals("MAX_DURATION_NEAR", page.events("warning").get(0).getString("code"));
        page.ok("cancelRecording", o());

        PageDriver.microphone(PageDriver.tone(0.5, 8000));
        page.ok("resumeRecoverableRecording", o("id", ids[1]));
        page.run(300);
        // Each session gets its own near-limit warning before the cap.
        assertEquals("MAX_DURATION_NEAR", page.events("warning").get(1).getString("code"));
        assertEquals("MAX_DURATION_REACHED", page.events("warning").get(2).getString("code"));
        // Reaching the cap leaves the session interrupted, not finished, and recording stops.
        assertEquals("interrupted", store.read(ids[1]).getString("state"));
        assertFalse(page.ok("getStatus", o()).getBoolean("recording"));
    }

    @Test
    public void reportsTheNetworkAndItsChanges() throws Exception {
        PageDriver page = new PageDriver("networkStatusChanged");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        // A network with internet capability alone is not available until it is also validated.
        assertFalse(page.ok("isNetworkAvailable", o()).getBoolean("available"));
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertTrue(page.ok("isNetworkAvailable", o()).getBoolean("available"));
        // Every registered callback is called, as the system would call them, to produce change
        // events.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(network);
        // The capabilities are cleared before onLost so the lost event reports unavailable.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onLost(network);
        // Change events are posted, so the looper must run before they are read.
        page.run(50);
        List<JSONObject> changes = page.events("networkStatusChanged");
        assertEquals("available true", changes.get(0).getString("trigger") + " " + changes.get(0).getBoolean("available"));
        assertEquals("lost false", changes.get(1).getString("trigger") + " " + changes.get(1).getBoolean("available"));
    }

    @Test
    public void uploadsTheRecordingToAnAllowedHostOnly() throws Exception {
        BackendServer.start();
        // The gateway records each upload it receives, so the file, field and header checks read
        // its last entry.
        UploadGateway.install();
        PageDriver page = new PageDriver();
        recordTone(page, 0.5);
        JSONObject done = page.ok("stopRecording", o());
        String id = done.getString("id");
        byte[] file = Files.readAllBytes(new File(done.getString("path")).toPath());

        // Content-Type is passed among the headers and "bad name" among the fields to check that
        // both are dropped.
        JSONObject answer = page.ok("uploadRecording", o("id", id, "url", "https://files.upload-gateway.example/upload/r",
                "headers", o("Authorization", "Bearer t", "Content-Type", "text/plain"),
                "fields", o("title", "Weekly", "bad name", "x")));
        assertTrue(answer.getBoolean("ok"));
        assertEquals(201, answer.getInt("status"));
        UploadGateway.Upload received = UploadGateway.received.get(UploadGateway.received.size() - 1);
        // The upload sends the finished m4a byte for byte.
        assertArrayEquals(file, received.file);
        assertEquals("recording.m4a audio/mp4", received.fileName + " " + received.contentType);
        // The field whose name has a space is left out.
        assertEquals("{title=Weekly}", received.fields.toString());
        // Only Authorization survives; the multipart request sets its own content type.
        assertEquals("{Authorization=Bearer t}", received.headers.toString());
        assertEquals("uploaded", new RecordingSessionStore(app).read(id).getString("state"));
        // After a successful upload, the raw PCM segments are deleted and the manifest is kept
        // with state uploaded.
        assertFalse(new File(dir(id), "segment-00000.pcm").exists());

        // Plain http to the allowed host, and a host that merely ends with the allowed name, are
        // both refused.
        for (String url : new String[] {"http://upload-gateway.example/upload/r",
                "https://evilupload-gateway.example/upload/r"}) {
            JSONObject refused = page.call("uploadRecording", o("id", id, "url", url));
            assertEquals("URL_BLOCKED", refused.getJSONObject("error").getString("code"));
        }
    }

    /**
     * Robolectric records startService calls without running them, so each queued intent is handed
     * to the service's onStartCommand here.
     */
    private static void deliver(ServiceController<RecordingKeepAliveService> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    @Test
    public void keepAliveNotificationTicksSendsButtonsAndMarksTaskRemoval() throws Exception {
        PageDriver page = new PageDriver("recAction");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        page.ok("startRecordingKeepAlive", o());
        ServiceController<RecordingKeepAliveService> service =
                Robolectric.buildService(RecordingKeepAliveService.class).create();
        deliver(service);
        // The keep-alive notification is looked up by its id, 19779, and starts at zero elapsed.
        assertEquals("00:00:00", shadowOf(nm).getNotification(19779).extras.getString(Notification.EXTRA_TITLE));
        // The elapsed time is wall-clock time; the ticker runs on the main looper's clock.
        PageDriver.sleep(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Notification ongoing = shadowOf(nm).getNotification(19779);
        // Any whole number of seconds from two to nine is accepted, since the two sleeps do not
        // line up exactly.
        assertTrue(ongoing.extras.getString(Notification.EXTRA_TITLE).matches("00:00:0[2-9]"));
        assertEquals(3, ongoing.actions.length);
        // The third button is the mark action, sent back to the page as a recAction event.
        ongoing.actions[2].actionIntent.send();
        deliver(service);
        page.run(50);
        assertEquals("mark", page.events("recAction").get(0).getString("action"));

        String id = recordTone(page, 0.5);
        // Starting a recording also queues a service intent, which is delivered before the task is
        // removed.
        deliver(service);
        service.get().onTaskRemoved(new Intent());
        assertEquals("interrupted", new RecordingSessionStore(app).read(id).getString("state"));
        // Task removal marks the live session interrupted and records the reason in status.
        assertEquals("TASK_REMOVED", page.ok("getStatus", o()).getJSONObject("session").getString("reasonCode"));

        page.ok("updateRecordingKeepAlive", o("text", "Weekly", "ticking", false));
        deliver(service);
        ongoing = shadowOf(nm).getNotification(19779);
        assertEquals("Weekly", ongoing.extras.getString(Notification.EXTRA_TEXT));
        // With ticking off, the notification drops its buttons as well as the timer.
        assertNull(ongoing.actions);
        page.ok("stopRecordingKeepAlive", o());
        deliver(service);
        assertNull(shadowOf(nm).getNotification(19779));
        // Stopping the keep-alive removes the notification and the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The session left interrupted by the task removal is cleared so it does not carry into
        // other tests.
        page.ok("cancelRecording", o());
    }

    @Test
    public void addsTheEventToThePrimaryWritableCalendar() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        CalendarProvider.events.clear();
        PageDriver page = new PageDriver();
        assertTrue(page.ok("addToCalendar", o("title", "Ship", "date", "2025-07-04")).getBoolean("ok"));
        ContentValues event = CalendarProvider.events.get(0);
        // The provider lists several calendars; the event must go to calendar 3.
        assertEquals(3L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals("Ship", event.getAsString(CalendarContract.Events.TITLE));
        Calendar nine = Calendar.getInstance();
        nine.clear();
        nine.set(2025, Calendar.JULY, 4, 9, 0, 0);
        // A date with no time starts at 9:00 local time and runs one hour.
        assertEquals(nine.getTimeInMillis(), (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(nine.getTimeInMillis() + 3600000L, (long) event.getAsLong(CalendarContract.Events.DTEND));
        // An empty date is refused and nothing is inserted, so the count stays at one.
        assertFalse(page.ok("addToCalendar", o("title", "Ship", "date", "")).getBoolean("ok"));
        assertEquals(1, CalendarProvider.events.size());
    }

    @Test
    public void resultNotificationOpensTheRecordLink() throws Exception {
        PageDriver page = new PageDriver();
        assertTrue(page.ok("notifyResult", o("recordId", "r42", "title", "Weekly", "decisions", 2, "todos", 3)).getBoolean("ok"));
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        // The saved intent is the one that would fire on tap.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // The record URI ends with the recordId passed in.
        assertEquals("mnemocard://record/r42", open.getDataString());
        // The intent is limited to this app's package, so only the app itself can handle the link.
        assertEquals(app.getPackageName(), open.getPackage());
    }
}
