/*
 * Each call goes in as a JSON message posted to the WebView's androidBridge interface. It comes
 * back as script the bridge evaluates in the WebView, and answer pulls the result for that
 * callback id out of it. The shadow AudioManager starts with a built-in speaker and a Bluetooth
 * SCO headset, as both outputs and communication devices, plus a SCO input. Routes, SCO and
 * device-change events are then checked against getCommunicationDevice.
 */
package com.jalmera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;

import stubs.host.AppHost;

/** AudioRoute driven through Capacitor's bridge as the page calls it, on the AudioManager shadow. */
@RunWith(RobolectricTestRunner.class)
public class AudioRoutePluginTest {
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    private final AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
    private AudioManager audioManager;
    private ShadowAudioManager audio;
    private MainActivity activity;
    private WebView webView;
    /**
     * Callback ids are unique within a test, so answer can tell one call's reply from another's.
     */
    private int nextId = 1;

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Before
    public void start() {
        audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audio = shadowOf(audioManager);
        for (AudioDeviceInfo d : new AudioDeviceInfo[] {speaker, headset}) {
            // Added with false so the setup itself raises no device callbacks.
            audio.addOutputDevice(d, false);
            audio.addAvailableCommunicationDevice(d, false);
        }
        audio.addInputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), false);
        AppHost.installWebView();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    private String post(String method, String options) throws Exception {
        String id = String.valueOf(nextId++);
        // Same shape as a page's message: plugin AudioRoute, the method name, the options and the
        // callback id the answer will carry.
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "AudioRoute").put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** Waits for the page to get the answer (or event) for the call with this id; returns its data. */
    private JSONObject answer(String id) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Only the last evaluated script is checked, so each call must be answered before the
            // next one is posted.
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
                // The JSON result sits inside a wrapper of fixed length, so 28 characters before
                // it and one after are cut off.
                JSONObject result = new JSONObject(script.substring(28, script.length() - 1));
                // An answer for this id that is not a success fails the test and shows the full
                // result.
                assertTrue(result.toString(), result.getBoolean("success"));
                return result.getJSONObject("data");
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer to call " + id);
    }

    private JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    @Test
    public void listsDevicesWithKinds() throws Exception {
        // Outputs come back in the order they were added, each with its kind; with the SCO headset
        // present hasHeadset is true, and a fresh plugin reports route auto with SCO off.
        JSONObject list = call("listAudioDevices", "{}");
        JSONArray outputs = list.getJSONArray("outputs");
        assertEquals(2, outputs.length());
        assertEquals("speaker", outputs.getJSONObject(0).getString("kind"));
        assertEquals("bluetooth", outputs.getJSONObject(1).getString("kind"));
        assertEquals("bluetooth", list.getJSONArray("inputs").getJSONObject(0).getString("kind"));
        assertTrue(list.getBoolean("hasHeadset"));
        assertEquals("auto", list.getString("route"));
        assertFalse(list.getBoolean("scoOn"));
    }

    @Test
    public void headsetRouteIsAppliedThroughTheAudioManager() throws Exception {
        // A headset route makes the SCO headset the communication device and turns SCO on, and
        // auto clears the communication device again.
        JSONObject result = call("setPlaybackRoute", "{\"route\":\"headset\"}");
        assertTrue(result.getBoolean("applied"));
        assertEquals(headset, audioManager.getCommunicationDevice());
        JSONObject state = call("getRouteState", "{}");
        assertEquals("headset", state.getString("route"));
        assertTrue(state.getBoolean("scoOn"));
        assertTrue(call("setPlaybackRoute", "{\"route\":\"auto\"}").getBoolean("applied"));
        assertNull(audioManager.getCommunicationDevice());
    }

    @Test
    public void headsetRouteWithoutHeadsetKeepsThePreviousRoute() throws Exception {
        // With the headset removed first, a headset request is not applied, and the answer keeps
        // the earlier speaker route and device.
        audio.removeAvailableCommunicationDevice(headset, false);
        audio.removeOutputDevice(headset, false);
        assertTrue(call("setPlaybackRoute", "{\"route\":\"speaker\"}").getBoolean("applied"));
        JSONObject result = call("setPlaybackRoute", "{\"route\":\"headset\"}");
        assertFalse(result.getBoolean("applied"));
        assertEquals("speaker", result.getString("route"));
        assertEquals(speaker, audioManager.getCommunicationDevice());
    }

    @Test
    public void startsAndStopsSco() throws Exception {
        // startSco makes the headset the communication device and stopSco clears it, after which
        // SCO reads as off.
        JSONObject started = call("startSco", "{}");
        assertTrue(started.getBoolean("ok"));
        assertTrue(started.getBoolean("scoOn"));
        assertEquals(headset, audioManager.getCommunicationDevice());
        assertTrue(call("stopSco", "{}").getBoolean("ok"));
        assertNull(audioManager.getCommunicationDevice());
        assertFalse(call("getRouteState", "{}").getBoolean("scoOn"));
    }

    @Test
    public void requestsBluetoothPermissionAndResolvesTheAnswer() throws Exception {
        // The permission starts denied so the plugin must ask; the loop idles the main looper
        // until the activity records the request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        String id = post("requestBluetoothPermission", "{}");
        ShadowActivity.PermissionsRequest request = null;
        for (long end = System.currentTimeMillis() + 5000; request == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(activity).getLastRequestedPermission();
        }
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Granting the permission and then delivering the activity's result lets the pending call
        // resolve with granted true.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(answer(id).getBoolean("granted"));
    }

    @Test
    public void removingTheLastHeadsetOfAHeadsetRouteFallsBackToAuto() throws Exception {
        // Events for the listener arrive under the addListener call's callback id, so answer reads
        // them too.
        String listener = post("addListener", "{\"eventName\":\"audioDeviceChanged\"}");
        call("setPlaybackRoute", "{\"route\":\"headset\"}");
        audio.removeAvailableCommunicationDevice(headset, false);
        // Only this removal passes true, so device callbacks fire once the headset is gone from
        // both lists; the plugin then falls back to auto and clears the communication device.
        audio.removeOutputDevice(headset, true);
        JSONObject event = answer(listener);
        assertEquals("device_removed", event.getString("trigger"));
        assertTrue(event.getBoolean("degraded"));
        assertEquals("HEADSET_DISCONNECTED", event.getString("reason"));
        assertEquals("auto", event.getString("route"));
        assertNull(audioManager.getCommunicationDevice());
        // Adding the headset back raises a device_added event that is not degraded.
        audio.addOutputDevice(headset, true);
        event = answer(listener);
        assertEquals("device_added", event.getString("trigger"));
        assertFalse(event.getBoolean("degraded"));
    }
}
