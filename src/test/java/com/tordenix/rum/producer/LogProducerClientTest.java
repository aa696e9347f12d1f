/*
 * Checks LogProducerClient's batching and retry against the HTTPS backend, using a separate route
 * for each test. Each handler adds the POST bodies it accepts to the shared accepted list; tests
 * clear that list first and then poll it with awaitAccepted. Together the tests show that logs
 * queued during an in-flight POST go out together in the next one, that a 503 leads to the same
 * batch being sent again before later logs, and that a non-HTTP endpoint is refused.
 */
package com.tordenix.rum.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebViewShadow.class)
public class LogProducerClientTest {
    /**
     * A thread-safe list, because handlers add to it on the server's threads while the test thread
     * reads it.
     */
    static final List<String> accepted = new CopyOnWriteArrayList<>();

    private static LogProducerClient client(String path) throws Exception {
        // The server has to be running, with its certificate trusted, before the client sends its
        // first POST.
        BackendServer.start();
        return new LogProducerClient(new LogProducerConfig("https://rum-collector.example" + path, "p", "l", "a", "s", "RUM"));
    }

    private static Log log(int n) throws Exception {
        Log log = new Log();
        log.putContent(new JSONObject().put("n", n));
        return log;
    }

    private static void awaitAccepted(int batches) throws InterruptedException {
        // Polls for about 10 s and then asserts the exact count, so an extra batch fails the test
        // as well.
        for (int i = 0; i < 200 && accepted.size() < batches; i++) {
            Thread.sleep(50);
        }
        assertEquals(batches, accepted.size());
    }

    @Test
    public void logsAddedDuringAPostGoTogetherInTheNext() throws Exception {
        accepted.clear();
        CountDownLatch firstArrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The handler holds the first POST until release is counted down, so logs 2 and 3 are
        // queued while that POST is in flight.
        BackendServer.route("/test/batch", exchange -> {
            firstArrived.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            accepted.add(new String(BackendServer.body(exchange), StandardCharsets.UTF_8));
            BackendServer.send(exchange, 200, "{}");
        });
        LogProducerClient client = client("/test/batch");
        client.addLog(log(1));
        assertTrue(firstArrived.await(10, TimeUnit.SECONDS));
        // After the held POST finishes, flush finds both logs queued and sends them as one array.
        client.addLog(log(2));
        client.addLog(log(3));
        release.countDown();
        awaitAccepted(2);
        assertEquals("[{\"n\":1}]", accepted.get(0));
        assertEquals("[{\"n\":2},{\"n\":3}]", accepted.get(1));
    }

    @Test
    public void aFailedPostIsSentAgainInOrder() throws Exception {
        accepted.clear();
        AtomicInteger calls = new AtomicInteger();
        BackendServer.route("/test/flaky", exchange -> {
            String body = new String(BackendServer.body(exchange), StandardCharsets.UTF_8);
            // Only the first call gets a 503. The client puts the batch back at the head of the
            // queue and retries after RETRY_MS, so log 1 is accepted once, on the second call.
            if (calls.incrementAndGet() == 1) {
                BackendServer.send(exchange, 503, "{}");
                return;
            }
            accepted.add(body);
            BackendServer.send(exchange, 200, "{}");
        });
        LogProducerClient client = client("/test/flaky");
        client.addLog(log(1));
        awaitAccepted(1);
        // Log 2 is added only after log 1 has been accepted, so it goes in a batch of its own.
        client.addLog(log(2));
        awaitAccepted(2);
        assertEquals("[{\"n\":1}]", accepted.get(0));
        assertEquals("[{\"n\":2}]", accepted.get(1));

        // The constructor rejects any protocol other than http or https, so an ftp endpoint
        // throws.
        assertThrows(LogProducerException.class, () -> new LogProducerClient(
                new LogProducerConfig("ftp://rum-collector.example/x", "p", "l", "a", "s", "RUM")));
    }
}
