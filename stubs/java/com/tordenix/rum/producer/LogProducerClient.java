// Stand-in for the outside log-shipping library's client (the library itself cannot be had). It
// queues logs and POSTs them as a JSON array to the configured endpoint on its own thread.
package com.tordenix.rum.producer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Logs added while a POST is under way go together in the next one, at most MAX_BATCH a POST. A
 * failed POST (no answer, or a status outside 2xx) puts its logs back at the head of the queue
 * and is tried again after RETRY_MS, so the order of logs is kept.
 */
public class LogProducerClient {
    public static final int MAX_BATCH = 100;
    public static final long RETRY_MS = 1000;

    public final URL endpoint;
    public final LinkedList<Log> queue = new LinkedList<>();
    public final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "log-producer");
        thread.setDaemon(true);
        return thread;
    });

    public LogProducerClient(LogProducerConfig config) throws LogProducerException {
        try {
            endpoint = new URL(config.endpoint);
        } catch (MalformedURLException e) {
            throw new LogProducerException("invalid endpoint: " + config.endpoint);
        }
        String protocol = endpoint.getProtocol();
        if (!("https".equals(protocol) || "http".equals(protocol)) || endpoint.getHost().isEmpty()) {
            throw new LogProducerException("invalid endpoint: " + config.endpoint);
        }
    }

    public void addLog(Log log) {
        synchronized (queue) {
            queue.add(log);
        }
        sender.execute(this::flush);
    }

    public final void flush() {
        List<Log> batch = new ArrayList<>();
        synchronized (queue) {
            while (!queue.isEmpty() && batch.size() < MAX_BATCH) {
                batch.add(queue.removeFirst());
            }
        }
        if (batch.isEmpty()) {
            return;
        }
        try {
            post(batch);
        } catch (IOException e) {
            synchronized (queue) {
                queue.addAll(0, batch);
            }
            sender.schedule(this::flush, RETRY_MS, TimeUnit.MILLISECONDS);
            return;
        }
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
        }
        sender.execute(this::flush);
    }

    public final void post(List<Log> batch) throws IOException {
        JSONArray body = new JSONArray();
        for (Log log : batch) {
            body.put(log.getContent());
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("upload failed: HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                while (in.read() != -1) {
                    // drain the answer so that the connection can be reused
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
