/*
 * Robolectric tests that check what the SDK captures on the Android host. They cover a web page's
 * bridge messages, a WebView tagged to skip injection, cold and hot start marks, a fragment being
 * shown, and how a touch is resolved to a view. Most tests start the SDK, trigger one capture, and
 * then poll the collector with RumTestSupport.awaitEvent for an event whose field matches. The
 * page's answers are read back from AppHost.scripts through the WebView shadow, and setUp resets
 * the shared SDK state before each test.
 */
package com.tordenix.rum.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.MessageHandler;
import com.jalmera.app.MainActivity;
import com.tordenix.rum.R;
import com.tordenix.rum.android.sdk.action.AndroidActionTrackingStrategy;
import com.tordenix.rum.android.sdk.track.TrackInstrument;
import com.tordenix.rum.capture.core.application.AppStartCounter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Collector;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebViewShadow.class)
public class ViewCapturesTest {
    @Before
    public void setUp() throws Exception {
        RumTestSupport.reset();
        AppHost.installWebView();
        // Scripts are cleared after the WebView is installed, so the test only sees scripts its
        // own actions produce.
        AppHost.scripts.clear();
    }

    @Test
    public void pageGetsTheConfigAndItsEventsReachTheCollector() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"1\",\"pluginId\":\"Observability\",\"methodName\":\"enableTelemetry\",\"options\":{}}");
        // The telemetry message starts the SDK asynchronously, so this waits up to 100 × 50 ms
        // (about 5 s). The loop does not fail on timeout; the bridge assertion below catches a
        // start that never happened.
        for (int i = 0; i < 100 && !AlibabaCloudRum.sdkStarted.get(); i++) {
            Thread.sleep(50);
        }
        Object bridge = shadowOf(webView).getJavascriptInterface(TrackInstrument.BRIDGE_NAME);
        assertNotNull("the SDK's bridge is on the page", bridge);
        String post = "postMessage";

        // The bridge is held as Object here, so postMessage is called by reflection. A getConfig
        // request with callback id cb-9 is expected to come back as a script that calls the page
        // callback with "cb-9".
        bridge.getClass().getMethod(post, String.class).invoke(bridge, "{\"type\":\"getConfig\",\"callback_id\":\"cb-9\"}");
        // Idling the main looper runs the queued work that evaluates the answer script.
        shadowOf(Looper.getMainLooper()).idle();
        String answer = AppHost.scripts.stream().filter(s -> s.contains("__tordenixRumCallback(\"cb-9\"")).findFirst().orElse(null);
        assertNotNull(String.valueOf(AppHost.scripts), answer);
        // Takes the text from the first '{' up to the first ';' as the config JSON.
        JSONObject config = new JSONObject(answer.substring(answer.indexOf('{'), answer.indexOf(";")));
        assertEquals("jalmera-android", config.getString("service_id"));
        assertEquals("jalmera", config.getString("workspace"));
        // The identity provider must report the id stored in the WebView's tag, so page events are
        // tied to this WebView.
        assertEquals(webView.getTag(R.id.alr_webview_id), ((com.tordenix.rum.android.sdk.bridge.JavaScriptBridge) bridge)
                .getIdentityProvider().identify(webView));

        // The event's data is itself a JSON string, hence the double escaping. It carries
        // event_type "action" and action.name "play", which is the field the collector is then
        // searched by.
        bridge.getClass().getMethod(post, String.class).invoke(bridge,
                "{\"type\":\"event\",\"data\":\"{\\\"event_type\\\":\\\"action\\\",\\\"action.name\\\":\\\"play\\\"}\"}");
        assertEquals("action", RumTestSupport.awaitEvent(RumTestSupport.field("action.name", "play")).fields.getString("event_type"));
    }

    @Test
    public void webViewTaggedToSkipGetsNoBridge() {
        WebView skipped = new WebView(RuntimeEnvironment.getApplication());
        skipped.setTag(R.id.alr_webview_skip_inject, true);
        TrackInstrument.setWebViewClient(skipped, new WebViewClient());
        // A WebView whose skip tag is true gets no SDK bridge when its client is set through
        // TrackInstrument.
        assertNull(shadowOf(skipped).getJavascriptInterface(TrackInstrument.BRIDGE_NAME));
    }

    @Test
    public void coldAndHotLaunchMarksAreAppStartEvents() throws Exception {
        RumTestSupport.start();
        AppStartCounter counter = AppStartCounter.getInstance();
        // The code start time is marked first, because the hot start below measures against it.
        counter.markCodeStartTime();
        counter.setColdStartTime(1_500_000_000L);
        counter.uploadColdStart();
        counter.uploadHotStart(800_000_000L, counter.getCodeStartTime());
        Collector.Event cold = RumTestSupport.awaitEvent(RumTestSupport.field("application.state", "cold_launch"));
        assertEquals("application", cold.fields.getString("event_type"));
        // Durations are given in nanoseconds and reported in milliseconds: 1_500_000_000 /
        // 1_000_000 = 1500, and 800_000_000 gives 800.
        assertEquals(1500, cold.fields.getLong("application.duration"));
        assertEquals(800, RumTestSupport.awaitEvent(RumTestSupport.field("application.state", "hot_launch")).fields.getLong("application.duration"));
    }

    /**
     * Returns a bare FrameLayout so that the fragment has a view to show. Its class name is the
     * view.name the test expects.
     */
    public static class NotesFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(inflater.getContext());
        }
    }

    @Test
    public void fragmentShownIsAViewEvent() throws Exception {
        RumTestSupport.start();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its view is created before the collector
        // is polled.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NotesFragment()).commitNow();
        Collector.Event view = RumTestSupport.awaitEvent(RumTestSupport.field("view.name", NotesFragment.class.getName()));
        assertEquals("view", view.fields.getString("event_type"));
        assertEquals("enter", view.fields.getString("view.action"));
        // The first time the fragment is shown, the event must be an "enter" with is_first_open
        // set to 1.
        assertEquals(1, view.fields.getInt("view.is_first_open"));
    }

    @Test
    public void touchIsResolvedToTheButtonUnderIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout panel = new FrameLayout(activity);
        panel.setClickable(true);
        Button button = new Button(activity);
        button.setId(android.R.id.button1);
        panel.addView(button, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(panel);
        // Idling runs layout, so getLocationOnScreen returns the button's laid-out position.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        button.getLocationOnScreen(at);

        AndroidActionTrackingStrategy strategy = new AndroidActionTrackingStrategy();
        // An offset of (100, 50) from the top-left of the 200×100 button is its centre.
        View target = strategy.findTargetView(panel, touch(at[0] + 100, at[1] + 50), false);
        assertSame(button, target);
        // The view is named by the entry name of its id, android.R.id.button1.
        assertEquals("button1", strategy.describeView(target));
        // A y offset of 150 is 50 px below the 100-px-tall button but still inside the clickable
        // panel that fills the content.
        assertSame("outside the button, the clickable panel", panel, strategy.findTargetView(panel, touch(at[0] + 100, at[1] + 150), false));
        button.setEnabled(false);
        // Once disabled, the button is passed over and the same centre point resolves to the
        // panel.
        assertSame("a disabled button takes no action", panel, strategy.findTargetView(panel, touch(at[0] + 100, at[1] + 50), false));
    }

    private static MotionEvent touch(float x, float y) {
        // The touch coordinates are screen coordinates, matching the values from
        // getLocationOnScreen.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
    }
}
