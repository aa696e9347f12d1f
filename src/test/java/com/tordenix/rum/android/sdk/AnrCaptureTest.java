/*
 * Exercises the ANR capture after resetting and starting the SDK through RumTestSupport. Each test
 * either blocks the Robolectric main thread, plants a saved ANR, holds the pipeline busy or sends
 * the process SIGQUIT. The stub collector must then receive an exception event of type anr. An ANR
 * waits in the "svc_rum" preferences under localAnr until it is reported, and it is removed from
 * there once reported.
 */
package com.tordenix.rum.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.tordenix.rum.android.sdk.anr.AnrInfo;
import com.tordenix.rum.android.sdk.anr.AnrPipeline;
import com.tordenix.rum.android.sdk.core.ConfigChangeListener;
import com.tordenix.rum.capture.anr.CaptureANRService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Collector;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebViewShadow.class)
public class AnrCaptureTest {
    /**
     * Shared preferences where a captured ANR is kept under localAnr until it has been uploaded.
     */
    SharedPreferences kept;

    @Before
    public void setUp() throws Exception {
        RumTestSupport.reset();
        kept = RuntimeEnvironment.getApplication().getSharedPreferences("svc_rum", Context.MODE_PRIVATE);
    }

    @Test
    public void mainThreadBlockedPastTheThresholdIsAnAnrEvent() throws Exception {
        RumTestSupport.start();
        CaptureANRService anr = CaptureANRService.getInstance();
        // this test's thread is the app's main thread: it stops running its looper (the heartbeat)
        SystemClock.sleep(4000);
        // A manual check after 4 s of blocking must not report, because the block is still under
        // the threshold.
        anr.checkHeartbeat();
        assertFalse("4 s is under the threshold", anr.getAnrReported().get());
        // Two more seconds take the block to 6 s, past the threshold. The capture then has to
        // report without another manual check.
        SystemClock.sleep(2000);

        Collector.Event event = RumTestSupport.awaitEvent(RumTestSupport.field("exception.type", "anr"));
        assertTrue(anr.getAnrReported().get());
        assertEquals("exception", event.fields.getString("event_type"));
        assertTrue("names the blocked main thread", event.fields.getString("exception.caused_by")
                .startsWith("sleeping on \"" + Looper.getMainLooper().getThread().getName() + "\""));
        assertTrue(event.fields.getString("exception.stack").contains("AnrCaptureTest.mainThreadBlocked"));
        // Gives the removal of the kept entry a moment to follow the upload.
        Thread.sleep(200);
        assertNull("reported, so no longer kept", kept.getString("localAnr", null));
    }

    @Test
    public void stallTheSystemListsOnlyAfterTheFirstCheckIsReported() throws Exception {
        RumTestSupport.start();
        CaptureANRService anr = CaptureANRService.getInstance();
        // the heartbeat beats once, then the main thread stops running its looper
        shadowOf(Looper.getMainLooper()).idle();
        // Counting from that one beat, 5.5 s of blocking pass before the first check and 1 s more
        // before the second. Only after those checks must the anr event appear.
        SystemClock.sleep(5500);
        anr.checkHeartbeat();
        SystemClock.sleep(1000);
        anr.checkHeartbeat();
        RumTestSupport.awaitEvent(RumTestSupport.field("exception.type", "anr"));
    }

    @Test
    public void anrKeptByAKilledProcessIsReportedOnTheNextStart() throws Exception {
        // An ANR saved by an earlier process that died before uploading it. Start must upload it
        // with its own timestamp and cause, then delete it from the preferences.
        AnrInfo left = new AnrInfo();
        left.timestamp = 1234567L;
        left.blockedOn = "sleeping on \"main\"";
        kept.edit().putString("localAnr", left.toJson()).commit();
        RumTestSupport.start();
        Collector.Event event = RumTestSupport.awaitEvent(RumTestSupport.field("exception.type", "anr"));
        assertEquals(1234567L, event.fields.getLong("timestamp"));
        assertEquals("sleeping on \"main\"", event.fields.getString("exception.caused_by"));
        assertNull(kept.getString("localAnr", null));
    }

    @Test
    public void uninstallPutOffWhileAnAnrIsProcessedEndsWhenItIsDone() throws Exception {
        RumTestSupport.start();
        CaptureANRService anr = CaptureANRService.getInstance();
        AnrPipeline pipeline = (AnrPipeline) anr.pipeline;
        AnrInfo info = new AnrInfo();
        // While the pipeline holds an ANR in processing, stop has to put off the uninstall and
        // keep the scheduler running. Removing that item then lets the put-off uninstall finish.
        pipeline.addProcessingData(info);
        ConfigChangeListener.INSTANCE.stop();
        assertFalse("put off while processing", anr.getScheduler().isShutdown());
        pipeline.removeProcessingData(info);
        assertTrue(anr.getScheduler().isShutdown());
        assertTrue(anr.isUninstalled());
    }

    @Test
    public void sigQuitReachesTheCapture() throws Exception {
        RumTestSupport.start();
        // Sends SIGQUIT to this JVM with the system kill command, which needs a kill binary on the
        // test host. The capture has to turn the signal into an ANR event.
        Process kill = new ProcessBuilder("kill", "-QUIT", String.valueOf(ProcessHandle.current().pid())).start();
        assertEquals(0, kill.waitFor());
        Collector.Event event = RumTestSupport.awaitEvent(RumTestSupport.field("exception.type", "anr"));
        assertEquals("ANR", event.fields.getString("exception.name"));
    }
}
