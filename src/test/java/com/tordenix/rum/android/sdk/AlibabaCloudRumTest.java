/*
 * Drives the static AlibabaCloudRum facade end to end under Robolectric. Each test starts from
 * RumTestSupport.reset, sets identity and context through the static setters, starts the SDK
 * against a stub collector endpoint, and then waits in RumTestSupport.awaitEvent for an uploaded
 * event whose fields match. Because the SDK state is static, the order of setter, start and stop
 * calls within a test is what is being checked. Start is refused until a workspace, a service id
 * usable as a file name, an endpoint and the main process are all present, and it stays refused
 * after stop. Setters persist user data to shared preferences, and a later start restores it from
 * there.
 */
package com.tordenix.rum.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.tordenix.rum.android.sdk.okhttp.CaptureOkHttp3Service;
import com.tordenix.rum.android.sdk.otel.OtelManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Collector;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebViewShadow.class)
public class AlibabaCloudRumTest {
    /**
     * The collector endpoint; start keeps only its host as the config host.
     */
    static final String ENDPOINT = "https://rum-collector.example";
    Application app;

    @Before
    public void setUp() throws Exception {
        // SDK state is static and outlives each test within the same JVM, so it is cleared before
        // every test.
        RumTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the service id and workspace that start insists on, then starts. The test fails at once
     * if the SDK did not come up.
     */
    private void start() {
        AlibabaCloudRum.setServiceId("svc");
        AlibabaCloudRum.setWorkspace("ws");
        AlibabaCloudRum.start(app, ENDPOINT, "svc");
        assertTrue(AlibabaCloudRum.sdkStarted.get());
    }

    @Test
    public void startIsRefusedUntilItsChecksPass() {
        // The refused starts below leave one check unmet at a time. First there is no service id
        // or workspace, then no workspace, then a service id containing a slash, then an empty
        // endpoint.
        AlibabaCloudRum.start(app, ENDPOINT, "svc");
        assertFalse("no workspace yet", AlibabaCloudRum.sdkStarted.get());
        AlibabaCloudRum.setServiceId("svc");
        AlibabaCloudRum.start(app, ENDPOINT, "svc");
        assertFalse("no workspace yet", AlibabaCloudRum.sdkStarted.get());
        AlibabaCloudRum.setWorkspace("ws");
        AlibabaCloudRum.setServiceId("a/b");
        AlibabaCloudRum.start(app, ENDPOINT, "a/b");
        assertFalse("service id is no file name", AlibabaCloudRum.sdkStarted.get());
        AlibabaCloudRum.setServiceId("svc");
        AlibabaCloudRum.start(app, "", "svc");
        assertFalse("no endpoint", AlibabaCloudRum.sdkStarted.get());

        // The only listed process has this process's pid but is named package + ":remote". The SDK
        // therefore sees itself as a secondary process, refuses to start and never creates the
        // OTel producer.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":remote", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));
        AlibabaCloudRum.start(app, ENDPOINT, "svc");
        assertFalse("not the main process", AlibabaCloudRum.sdkStarted.get());
        assertNull(OtelManager.producer);

        // With the bare package name listed for the same pid, every check passes and the SDK
        // starts.
        ActivityManager.RunningAppProcessInfo main = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(main));
        AlibabaCloudRum.start(app, ENDPOINT, "svc");
        assertTrue(AlibabaCloudRum.sdkStarted.get());
        assertEquals("rum-collector.example", AlibabaCloudRum.config.getHost());
    }

    @Test
    public void startTakesTheServiceIdItIsGiven() throws Exception {
        // No setServiceId call here, so the id passed to start must by itself reach the upload
        // query of a later event.
        AlibabaCloudRum.setWorkspace("ws");
        AlibabaCloudRum.start(app, ENDPOINT, "svc");
        assertTrue(AlibabaCloudRum.sdkStarted.get());
        AlibabaCloudRum.setCustomEvent("boot", "info", "g", "v", null);
        assertEquals("svc", RumTestSupport.awaitEvent(RumTestSupport.field("custom.type", "boot")).query.get("service_id"));
    }

    @Test
    public void startInstallsTheConfiguredCapturesAndStopEndsReporting() throws Exception {
        start();
        // Start installs the OkHttp3 capture singleton, and stop removes it again.
        assertNotNull("okhttp3 capture installed", CaptureOkHttp3Service.getInstance());
        AlibabaCloudRum.setCustomEvent("before", "info", "g", "v", null);
        RumTestSupport.awaitEvent(RumTestSupport.field("custom.type", "before"));

        AlibabaCloudRum.stop();
        assertNull("okhttp3 capture uninstalled", CaptureOkHttp3Service.getInstance());
        // Neither a facade call nor a direct OtelManager event made after stop may reach the
        // collector, and a start after stop stays refused.
        AlibabaCloudRum.setCustomEvent("after", "info", "g", "v", null);
        OtelManager.createEventWithAttributes("capture", new HashMap<>(Collections.singletonMap("event_type", "after")));
        AlibabaCloudRum.start(app, ENDPOINT, "svc");
        assertFalse("start stays refused after stop", AlibabaCloudRum.sdkStarted.get());
        // Gives any upload wrongly queued after stop time to arrive before every received event is
        // searched for the marker.
        Thread.sleep(1500);
        for (Collector.Event event : Collector.events) {
            assertFalse(event.fields.toString().contains("after"));
        }
    }

    @Test
    public void settersAreCarriedOnLaterEvents() throws Exception {
        // Most setters run before start and are held until it. addExtraInfo runs after start to
        // show that a later addition merges into the same properties.
        AlibabaCloudRum.setAppChannel("store");
        AlibabaCloudRum.setAppVersion("2.33.0");
        AlibabaCloudRum.setEnvironment("prod");
        AlibabaCloudRum.setDeviceId("dev-7");
        AlibabaCloudRum.setUserName("u-2");
        AlibabaCloudRum.setUserExtraInfo(Collections.singletonMap("tier", "free"));
        AlibabaCloudRum.addUserExtraInfo(Collections.singletonMap("age", 3));
        AlibabaCloudRum.setExtraInfo(new HashMap<>(Collections.singletonMap("a", 1)));
        start();
        AlibabaCloudRum.addExtraInfo(Collections.singletonMap("b", 2));
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("k", "v");
        AlibabaCloudRum.setCustomLog("boot", "warn", "t1", "hello", attrs);

        // The log event must carry all earlier context. The device id doubles as user.id, and the
        // user tags merge the set and added entries in that order. The properties hold both a and
        // b, and the version and service id also appear on the upload query.
        Collector.Event event = RumTestSupport.awaitEvent(RumTestSupport.field("log.name", "boot"));
        JSONObject f = event.fields;
        assertEquals("store", f.getString("app.channel"));
        assertEquals("2.33.0", f.getString("app.version"));
        assertEquals("prod", f.getString("app.env"));
        assertEquals("dev-7", f.getString("device.id"));
        assertEquals("dev-7", f.getString("user.id"));
        assertEquals("u-2", f.getString("user.name"));
        assertEquals("{\"tier\":\"free\",\"age\":3}", f.getString("user.tags"));
        assertEquals(2, new JSONObject(f.getString("properties")).getInt("b"));
        assertEquals(1, new JSONObject(f.getString("properties")).getInt("a"));
        assertEquals("ws", f.getString("workspace"));
        assertEquals("svc", f.getString("service_id"));
        assertEquals("log", f.getString("event_type"));
        assertEquals("warn", f.getString("log.level"));
        assertEquals("v", new JSONObject(f.getString("log.attributes")).getString("k"));
        assertEquals(1, f.getInt("times"));
        assertEquals("2.33.0", event.query.get("version"));
        assertEquals("svc", event.query.get("service_id"));
    }

    @Test
    public void userInfoIsPersistedAndRestoredOnTheNextStart() throws Exception {
        // The setters write to the "svc_rum" preferences before any start, and the next three
        // checks read them straight from there.
        AlibabaCloudRum.setServiceId("svc");
        AlibabaCloudRum.setUserName("u-3");
        AlibabaCloudRum.setUserExtraInfo(Collections.singletonMap("tier", "pro"));
        AlibabaCloudRum.setExtraInfo(new HashMap<>(Collections.singletonMap("a", 1)));
        SharedPreferences saved = app.getSharedPreferences("svc_rum", Context.MODE_PRIVATE);
        assertEquals("u-3", saved.getString("user.name", null));
        assertEquals("{\"tier\":\"pro\"}", saved.getString("user.tags", null));
        assertEquals("{\"a\":1}", saved.getString("properties", null));

        // The saved values outlive the reset, so the next start must load the user name, tags and
        // properties back into its config. It must also store the device id there as user.id.
        RumTestSupport.reset();
        start();
        assertEquals("u-3", AlibabaCloudRum.config.getLastUserName());
        assertEquals("{\"tier\":\"pro\"}", AlibabaCloudRum.config.getLastUserTags());
        assertEquals("{\"a\":1}", AlibabaCloudRum.config.getLastProperties());
        assertEquals(AlibabaCloudRum.getDeviceId(), saved.getString("user.id", null));
    }

    @Test
    public void thrownExceptionReachesTheCollectorWithItsStack() throws Exception {
        start();
        // Passing a Throwable yields an exception event of type custom. Its stack is the
        // throwable's trace text, which begins with the throwable's toString form and includes
        // this test method's frame.
        AlibabaCloudRum.setCustomException(new IllegalStateException("disk full"));
        Collector.Event event = RumTestSupport.awaitEvent(RumTestSupport.field("exception.message", "disk full"));
        assertEquals("custom", event.fields.getString("exception.type"));
        String stack = event.fields.getString("exception.stack");
        assertTrue(stack, stack.startsWith("java.lang.IllegalStateException: disk full"));
        assertTrue(stack, stack.contains("at com.tordenix.rum.android.sdk.AlibabaCloudRumTest.thrownException"));
    }

    @Test
    public void reportsBecomeEventsWithTheirAttributes() throws Exception {
        // This first report comes before start and must be dropped, leaving exactly one Oops event
        // at the collector.
        AlibabaCloudRum.setCustomException("Oops", "bad state", "info-1");
        start();
        AlibabaCloudRum.setCustomException("Oops", "bad state", "info-1");
        // Dart errors arrive with type crash, while the custom Flutter exception keeps type
        // custom.
        AlibabaCloudRum.flutterReportException("DartError", "null check", "stack-1");
        AlibabaCloudRum.flutterReportCustomException("FlutterCustom", "why", "stack-2");
        AlibabaCloudRum.flutterReportAction("tap", "save", "onSave");
        AlibabaCloudRum.flutterReportView("v-1", 120, true, "Home", "enter");
        Map<String, Object> headers = new HashMap<>();
        headers.put("traceparent", "00-abc123-def456-01");
        // The timing arguments 10 and 20 come out as a resource duration of "30". The name keeps
        // the path without the query, and the domain is the host. The trace id and span id are the
        // second and third dash-separated parts of the traceparent header.
        AlibabaCloudRum.flutterReportResource("https://api.example/items?x=1", "POST", 10, 20, "application/json",
                64, "200", "OK", headers, null);

        Collector.Event custom = RumTestSupport.awaitEvent(RumTestSupport.field("exception.name", "Oops"));
        assertEquals("bad state", custom.fields.getString("exception.message"));
        assertEquals("info-1", custom.fields.getString("exception.stack"));
        Collector.Event crash = RumTestSupport.awaitEvent(RumTestSupport.field("exception.name", "DartError"));
        assertEquals("crash", crash.fields.getString("exception.type"));
        assertEquals("custom", RumTestSupport.awaitEvent(RumTestSupport.field("exception.name", "FlutterCustom")).fields.getString("exception.type"));
        assertEquals("onSave", RumTestSupport.awaitEvent(RumTestSupport.field("action.name", "save")).fields.getString("action.method_info"));
        Collector.Event view = RumTestSupport.awaitEvent(RumTestSupport.field("event_type", "view"));
        assertEquals("Home", view.fields.getString("view.name"));
        assertEquals(120, view.fields.getInt("view.duration"));
        Collector.Event resource = RumTestSupport.awaitEvent(RumTestSupport.field("event_type", "resource"));
        assertEquals("/items", resource.fields.getString("resource.name"));
        assertEquals("api.example", resource.fields.getString("resource.domain"));
        assertEquals("30", resource.fields.getString("resource.duration"));
        assertEquals("abc123", resource.fields.getString("resource.trace_id"));
        assertEquals("def456", new JSONObject(resource.fields.getString("resource.trace_data")).getJSONObject("headers").getString("spanId"));
        // the view reported is carried by later events
        assertEquals("v-1", resource.fields.getString("view.id"));
        // Counts Oops events across everything the collector received, not only the first match.
        int oops = 0;
        for (Collector.Event event : Collector.events) {
            oops += "Oops".equals(event.fields.optString("exception.name")) ? 1 : 0;
        }
        assertEquals("the report before start is refused", 1, oops);
    }
}
