/*
 * Checks that telemetry calls posted from the page through Capacitor's message handler reach the
 * test collector with the user and tier attached. The page side is simulated by posting raw JSON
 * messages to the androidBridge interface. The test then waits for the collected event whose
 * custom.type is start and checks its fields and query parameters.
 */
package com.jalmera.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.getcapacitor.MessageHandler;
import com.tordenix.rum.android.sdk.RumTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.Collector;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebViewShadow.class)
public class ObservabilityPluginTest {
    @Test
    public void pageTelemetryReachesTheCollectorWithUserAndTier() throws Exception {
        // The reset comes before the activity is built, so the awaited event can only come from
        // this test's calls.
        RumTestSupport.reset();
        AppHost.installWebView();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageHandler page = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");

        // what window.MnemoNative.enableTelemetry(), setTelemetryUser("u-1","pro") and
        // track("recorder","start",{n:1}) post to the native bridge
        page.postMessage(call(1, "enableTelemetry", "{}"));
        // The calls are posted in this order, and the event asserted below carries the user hash
        // and tier set by this second call.
        page.postMessage(call(2, "setUser", "{\"userHash\":\"u-1\",\"tier\":\"pro\"}"));
        page.postMessage(call(3, "track", "{\"module\":\"recorder\",\"event\":\"start\",\"props\":{\"n\":1}}"));

        // track's event name is found in custom.type, its module in custom.group and its props as
        // JSON text in custom.value.
        Collector.Event event = RumTestSupport.awaitEvent(RumTestSupport.field("custom.type", "start"));
        assertEquals("u-1", event.fields.getString("user.name"));
        assertEquals("pro", new JSONObject(event.fields.getString("user.tags")).getString("tier"));
        assertEquals("recorder", event.fields.getString("custom.group"));
        assertEquals(1, new JSONObject(event.fields.getString("custom.value")).getInt("n"));
        assertEquals("jalmera-android", event.query.get("service_id"));
        assertEquals("jalmera", event.query.get("workspace"));
    }

    /**
     * Builds a Capacitor call message; options are spliced in as raw text, so they must already be
     * valid JSON.
     */
    private static String call(int id, String method, String options) {
        return "{\"callbackId\":\"" + id + "\",\"pluginId\":\"Observability\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}";
    }
}
