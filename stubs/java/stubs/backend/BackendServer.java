package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's servers: one small HTTPS server on 127.0.0.1:443 for every backend call
 * of the app (the import API, the upload gateway, app updates, the monitoring collector). The
 * code's `.example` hosts reach it through stubs/hosts (-Djdk.net.hosts.file), and its
 * certificate (stubs/backend.p12) is trusted by {@link #start()} for this JVM's clients. Each API
 * registers its own handler under a path prefix with {@link #route}.
 */
public final class BackendServer {
    public static final int PORT = Integer.getInteger("backend.port", 443);
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Map<String, HttpHandler> ROUTES = new ConcurrentHashMap<>();
    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    private static HttpsServer server;
    private static SSLContext context;

    private BackendServer() {
    }

    /** Starts the server once, and makes this JVM's HTTPS clients trust its certificate. */
    public static synchronized SSLContext start() throws Exception {
        if (server != null) return context;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs", "backend.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", BackendServer::dispatch);
        server.start();
        return context;
    }

    /** Serves requests whose path starts with prefix (the longest matching prefix wins). */
    public static void route(String prefix, HttpHandler handler) {
        ROUTES.put(prefix, handler);
    }

    /** "METHOD host path?query" of each request served so far. */
    public static List<String> log() {
        synchronized (LOG) {
            return new ArrayList<>(LOG);
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        LOG.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + " "
                + exchange.getRequestURI());
        String best = null;
        for (String prefix : ROUTES.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
        }
        try {
            if (best == null) {
                send(exchange, 404, "{\"ok\":false,\"error\":{\"message\":\"no route\"}}");
            } else {
                ROUTES.get(best).handle(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"ok\":false,\"error\":{\"message\":\"" + e + "\"}}");
        } finally {
            exchange.close();
        }
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
