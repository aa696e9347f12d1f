// Stand-in for the monitoring SDK's collector (a vendor service, not to be had). It takes the
// SDK's uploads, POST /rum/mobile/upload with a JSON array of events, and keeps each event with
// the query values it came with.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.host.AppHost;

public final class Collector {
    public static final String PATH = "/rum/mobile/upload";

    /** One event received: its fields and the upload's query values. */
    public static final class Event {
        public final Map<String, String> query;
        public final JSONObject fields;

        Event(Map<String, String> query, JSONObject fields) {
            this.query = query;
            this.fields = fields;
        }
    }

    public static final List<Event> events = new CopyOnWriteArrayList<>();

    private Collector() {
    }

    /** For the start command: the route, and the host action "collector" that prints the events. */
    public static void install() {
        BackendServer.route(PATH, Collector::upload);
        AppHost.actions.put("collector", line -> {
            for (Event event : events) {
                System.out.println("COLLECTOR " + event.query + " " + event.fields);
            }
        });
    }

    /** For tests: the route, and the server started. */
    public static void start() throws Exception {
        BackendServer.route(PATH, Collector::upload);
        BackendServer.start();
    }

    static void upload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            BackendServer.send(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            JSONArray batch = new JSONArray(new String(BackendServer.body(exchange), StandardCharsets.UTF_8));
            List<Event> received = new ArrayList<>();
            for (int i = 0; i < batch.length(); i++) {
                received.add(new Event(query, batch.getJSONObject(i)));
            }
            events.addAll(received);
            BackendServer.send(exchange, 200, "{\"accepted\":" + batch.length() + "}");
        } catch (JSONException e) {
            BackendServer.send(exchange, 400, "{\"error\":\"not a JSON array of objects\"}");
        }
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
