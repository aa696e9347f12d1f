/*
 * Checks network capture against a local stub HTTPS server. Setup registers an echo route
 * returning the method, the received sw8 header and the body, then starts the SDK.
 * HttpURLConnection traffic goes through TrackInstrument and OkHttp traffic through a client built
 * by wrap, and both must behave normally for the app while also producing resource events at the
 * stub collector. The remaining tests drive the OkHttp interceptor and listener factory directly,
 * and check which URLs are ignored or get trace headers under the remote trace configuration.
 */
package com.tordenix.rum.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.okhttp.CaptureOkHttp3Service;
import com.tordenix.rum.android.sdk.okhttp.OkHttpResourceInterceptor;
import com.tordenix.rum.android.sdk.okhttp.ResourceEventListener;
import com.tordenix.rum.android.sdk.track.TrackInstrument;
import com.tordenix.rum.android.sdk.url.DefaultResourceUrlHandler;
import com.tordenix.rum.config.ConfigManager;
import com.tordenix.rum.android.sdk.configmodel.ConfigResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;
import stubs.backend.Collector;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebViewShadow.class)
public class NetworkCaptureTest {
    @Before
    public void startedSdk() throws Exception {
        // Reset comes first, so that the echo route and the start act on a cleared SDK.
        RumTestSupport.reset();
        // the app's server answers with the method, the sw8 header and the body it received
        BackendServer.route("/echo", exchange -> BackendServer.send(exchange, 200, "{\"method\":" + JSONObject.quote(exchange.getRequestMethod())
                + ",\"sw8\":" + JSONObject.quote(String.valueOf(exchange.getRequestHeaders().getFirst("sw8")))
                + ",\"body\":" + JSONObject.quote(new String(BackendServer.body(exchange), StandardCharsets.UTF_8)) + "}"));
        RumTestSupport.start();
    }

    @Test
    public void trackedHttpUrlConnectionWorksAndIsAResourceEvent() throws Exception {
        // The tracked connection must still be an HttpsURLConnection, so app code that casts it
        // keeps working.
        HttpURLConnection connection = (HttpURLConnection) TrackInstrument.trackHttpUrlConnection(
                new URL("https://files.upload-gateway.example/echo?id=7").openConnection());
        assertTrue("stays an https connection", connection instanceof HttpsURLConnection);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Streaming in 4-byte chunks sends the 11-byte body in three pieces, checking that the
        // wrapper forwards a streamed body intact.
        connection.setChunkedStreamingMode(4);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("audio-bytes".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        JSONObject answer;
        try (InputStream in = connection.getInputStream()) {
            answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        connection.disconnect();
        assertEquals("POST", answer.getString("method"));
        assertEquals("audio-bytes", answer.getString("body"));

        // The event keeps the full URL with its query, while resource.name keeps only the path.
        Collector.Event event = RumTestSupport.awaitEvent(RumTestSupport.field("resource.url", "https://files.upload-gateway.example/echo?id=7"));
        assertEquals("resource", event.fields.getString("event_type"));
        assertEquals("POST", event.fields.getString("resource.method"));
        assertEquals("200", event.fields.getString("resource.status_code"));
        assertEquals("/echo", event.fields.getString("resource.name"));
        assertTrue(Long.parseLong(event.fields.getString("resource.duration")) >= 0);
        // The echo route writes a missing sw8 header as the text "null" through String.valueOf,
        // which has no dash. Since this host is not configured for propagation, the answer must
        // show no real sw8 value.
        assertFalse("no trace header outside the configured urls", answer.getString("sw8").contains("-"));
    }

    @Test
    public void okHttpCallIsAResourceEventAndCarriesTheSw8Header() throws Exception {
        OkHttpClient client = wrap(new OkHttpClient.Builder());
        String sw8;
        try (Response response = client.newCall(new Request.Builder().url("https://api-host.example/echo").build()).execute()) {
            assertEquals(200, response.code());
            sw8 = new JSONObject(response.body().string()).getString("sw8");
        }

        Collector.Event event = RumTestSupport.awaitEvent(RumTestSupport.field("resource.url", "https://api-host.example/echo"));
        assertEquals("GET", event.fields.getString("resource.method"));
        assertEquals("200", event.fields.getString("resource.status_code"));
        assertTrue(Long.parseLong(event.fields.getString("resource.first_byte.duration")) >= 0);
        // 1-{traceId}-{segmentId}-0-b64(app name)-b64(package)-b64(service)-b64(host:port)
        String[] parts = sw8.split("-");
        // The header splits into eight dash-separated parts. Its trace id must match the event's,
        // and its last part decodes to the host with the default https port 443.
        assertEquals(8, parts.length);
        assertEquals("1", parts[0]);
        assertEquals(event.fields.getString("resource.trace_id"), parts[1]);
        assertEquals("0", parts[3]);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), decode(parts[5]));
        assertEquals("svc", decode(parts[6]));
        assertEquals("api-host.example:443", decode(parts[7]));
    }

    @Test
    public void okHttpCaptureCallbackHooksRunAndAContentLengthThatIsNoNumberIsAResourceEvent() throws Exception {
        BackendServer.route("/odd-length", exchange -> {
            // A Content-Length of "2, 2" cannot be parsed as a number, yet the call must succeed
            // and still yield a resource event.
            exchange.getResponseHeaders().set("Content-Length", "2, 2");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("{}".getBytes(StandardCharsets.UTF_8));
            }
        });
        // the app's own capture callback collects a property from the request and one from the response
        OkHttpResourceInterceptor.CaptureCallback callback = new OkHttpResourceInterceptor.CaptureCallback() {
            @Override
            public void onRequest(Request request, ConcurrentHashMap<String, Object> properties) {
                properties.put("method", request.method());
            }

            @Override
            public void onResponse(Response response, ConcurrentHashMap<String, Object> properties) {
                properties.put("code", response.code());
            }

            @Override
            public void onError(Exception exception, ConcurrentHashMap<String, Object> properties) {
            }
        };
        OkHttpClient client = wrap(new OkHttpClient.Builder()
                .addInterceptor(new OkHttpResourceInterceptor(callback, new DefaultResourceUrlHandler(Options.getInstance()))));
        try (Response response = client.newCall(new Request.Builder().url("https://api-host.example/odd-length").build()).execute()) {
            assertEquals("{}", response.body().string());
        }
        Collector.Event event = RumTestSupport.awaitEvent(RumTestSupport.field("resource.url", "https://api-host.example/odd-length"));
        assertEquals("200", event.fields.getString("resource.status_code"));
        // The callback's properties are read after the call. They hold the method put in onRequest
        // and the code put in onResponse.
        assertEquals("GET", callback.properties.get("method"));
        assertEquals(200, callback.properties.get("code"));
    }

    @Test
    public void eachOkHttpCallsListenerForwardsToTheAppsListenerForThatCall() throws Exception {
        // Records which app listener the app's factory made for each call, so that the two can be
        // told apart afterwards.
        Map<Call, EventListener> appListeners = new ConcurrentHashMap<>();
        EventListener.Factory appFactory = call -> {
            EventListener listener = new EventListener() {
            };
            appListeners.put(call, listener);
            return listener;
        };
        OkHttpClient plain = new OkHttpClient();
        Call first = plain.newCall(new Request.Builder().url("https://api-host.example/a").build());
        Call second = plain.newCall(new Request.Builder().url("https://api-host.example/b").build());
        // A one-element array, so that the anonymous handler can reach the factory it belongs to.
        // Its isIgnored override runs while the first call's listener is being made, creates the
        // second call's listener on another thread and waits for it.
        ResourceEventListener.ResourceEventListenerFactory[] factory = new ResourceEventListener.ResourceEventListenerFactory[1];
        // the second call is created on another thread while the first one's listener is being made
        factory[0] = new ResourceEventListener.ResourceEventListenerFactory(true, new DefaultResourceUrlHandler(Options.getInstance()) {
            @Override
            public boolean isIgnored(String url) {
                if (url.endsWith("/a")) {
                    Thread other = new Thread(() -> factory[0].create(second));
                    other.start();
                    try {
                        other.join();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return super.isIgnored(url);
            }
        }, appFactory);
        ResourceEventListener listener = (ResourceEventListener) factory[0].create(first);
        // The first call's listener must delegate to the app listener made for the first call, not
        // to the one made for the second call in between.
        assertSame(appListeners.get(first), listener.delegate);
    }

    @Test
    public void collectorIsIgnoredAndOnlyConfiguredUrlsPropagate() {
        DefaultResourceUrlHandler handler = new DefaultResourceUrlHandler(Options.getInstance());
        // The collector's upload URL is ignored, while the same path on another host is captured.
        assertTrue(handler.isIgnored("https://rum-collector.example/rum/mobile/upload?x=1"));
        assertFalse(handler.isIgnored("https://api-host.example/rum/mobile/upload"));
        // Propagation is on only for the configured app host. A longer host that merely starts
        // with the same name gets none, and neither does the upload gateway host.
        assertTrue(handler.getPropagation("https://app-host.example/api/v1").enabled);
        assertFalse(handler.getPropagation("https://app-host.example.other.example/api").enabled);
        assertFalse(handler.getPropagation("https://files.upload-gateway.example/upload/x").enabled);

        // Swaps in a remote trace configuration whose only propagator is b3, which turns
        // propagation off. Switching to sw8 with tracing disabled keeps it off as well.
        Map<String, Object> trace = new HashMap<>(ConfigManager.getInstance().getNetworkTraceConfig());
        trace.put("propagatorTypes", Arrays.asList("b3"));
        ConfigManager.getInstance().result = new ConfigResult(true, ConfigManager.defaultConfig().captureConfigs, trace);
        assertFalse("no known propagator", handler.getPropagation("https://app-host.example/api/v1").enabled);
        trace.put("propagatorTypes", Arrays.asList("sw8"));
        trace.put("enable", false);
        assertFalse("trace off", handler.getPropagation("https://app-host.example/api/v1").enabled);
    }

    private static OkHttpClient wrap(OkHttpClient.Builder builder) throws Exception {
        // Loads the stub server's certificate store from the stubs directory under the working
        // directory and builds a trust manager from it, so the client accepts the local server's
        // certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs", "backend.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        // BackendServer.start() supplies the SSL socket factory that is paired with that trust
        // manager. CaptureOkHttp3Service.wrap then builds the client the tests call through.
        return CaptureOkHttp3Service.wrap(builder
                .sslSocketFactory(BackendServer.start().getSocketFactory(), (X509TrustManager) trust.getTrustManagers()[0]));
    }

    /**
     * Decodes one sw8 part, which is Base64 without line breaks, as UTF-8 text.
     */
    private static String decode(String part) {
        return new String(Base64.decode(part, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
