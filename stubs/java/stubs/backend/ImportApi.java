package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app server's audio import API under /api/v1/mnemocard/imports, as
 * AudioImportWorker calls it: create or resume a session by client_ref (Authorization: Bearer),
 * PUT each part with X-Import-Token and X-Part-Sha256, renew the import token, complete (the
 * whole file is reassembled and its SHA-256 checked), poll (the server's processing phases, then
 * done with a record id), retry and delete. Answers are {"ok":true,"data":...}. A completed file is
 * kept as target/backend-imports/RECORD_ID. The sign-in service is not rebuilt: any non-empty
 * bearer token is accepted. -Dbackend.importPartSize=N makes the server answer with its own part
 * size instead of the one asked for.
 */
public final class ImportApi implements HttpHandler {
    public static final String PREFIX = "/api/v1/mnemocard/imports";
    private static final Path DIR = Path.of("target", "backend-imports");
    private static final long MAX_BYTES = 500L * 1024L * 1024L;
    private static final long TOKEN_TTL_MS = 60L * 60L * 1000L;
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    /** Registers the import API with the backend stand-in. */
    public static void install() {
        BackendServer.route(PREFIX, new ImportApi());
    }

    /** Where the server keeps the file of a done import. */
    public static Path stored(String recordId) {
        return DIR.resolve(recordId);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).replaceAll("^/+|/+$", "").split("/");
        String method = exchange.getRequestMethod();
        try {
            if (path[0].isEmpty()) {
                if (!"POST".equals(method)) throw new Reject(405, "method not allowed");
                bearer(exchange);
                answer(exchange, create(new JSONObject(new String(BackendServer.body(exchange), "UTF-8"))));
                return;
            }
            Session session = SESSIONS.get(path[0]);
            if (session == null) throw new Reject(404, "import not found");
            synchronized (session) {
                String action = path.length > 1 ? path[1] : "";
                if (action.isEmpty() && "GET".equals(method)) {
                    bearer(exchange);
                    answer(exchange, poll(session));
                } else if (action.isEmpty() && "DELETE".equals(method)) {
                    bearer(exchange);
                    SESSIONS.remove(session.id);
                    System.out.println("BACKEND import " + session.id + " deleted");
                    answer(exchange, new JSONObject().put("id", session.id).put("deleted", true));
                } else if ("token".equals(action) && "POST".equals(method)) {
                    bearer(exchange);
                    session.newToken();
                    answer(exchange, session.json(true));
                } else if ("retry".equals(action) && "POST".equals(method)) {
                    bearer(exchange);
                    if ("failed".equals(session.state)) {
                        session.parts.clear();
                        session.state = "uploading";
                        session.errorCategory = null;
                        session.errorMessage = null;
                    }
                    answer(exchange, session.json(false));
                } else if ("parts".equals(action) && path.length == 3 && "PUT".equals(method)) {
                    scoped(exchange, session);
                    answer(exchange, putPart(session, path[2], BackendServer.body(exchange),
                            exchange.getRequestHeaders().getFirst("X-Part-Sha256")));
                } else if ("complete".equals(action) && "POST".equals(method)) {
                    scoped(exchange, session);
                    answer(exchange, complete(session));
                } else {
                    throw new Reject(405, "method not allowed");
                }
            }
        } catch (Reject e) {
            BackendServer.send(exchange, e.status, error(e.getMessage()));
        } catch (JSONException e) {
            BackendServer.send(exchange, 400, error("invalid body: " + e.getMessage()));
        }
    }

    private static JSONObject create(JSONObject body) throws JSONException, Reject {
        String clientRef = body.optString("client_ref");
        if (clientRef.isEmpty() || clientRef.length() > 96) throw new Reject(400, "invalid client_ref");
        for (Session existing : SESSIONS.values()) {
            if (!clientRef.equals(existing.clientRef)) continue;
            if (existing.size != body.optLong("size_bytes") || !existing.sha256.equals(body.optString("content_sha256"))) {
                throw new Reject(409, "client_ref already used for another file");
            }
            synchronized (existing) {
                return existing.json(true);
            }
        }
        Session session = new Session();
        session.clientRef = clientRef;
        session.filename = body.optString("filename");
        session.size = body.optLong("size_bytes");
        session.sha256 = body.optString("content_sha256").toLowerCase();
        session.generateSummary = body.optBoolean("generate_summary", true);
        if (session.filename.isEmpty()) throw new Reject(400, "filename required");
        if (session.size <= 0 || session.size > MAX_BYTES) throw new Reject(400, "invalid size_bytes");
        if (!session.sha256.matches("[0-9a-f]{64}")) throw new Reject(400, "invalid content_sha256");
        int asked = body.optInt("part_size", 4 * 1024 * 1024);
        session.partSize = Integer.getInteger("backend.importPartSize", asked);
        if (session.partSize <= 0) throw new Reject(400, "invalid part_size");
        session.totalParts = (int) ((session.size + session.partSize - 1) / session.partSize);
        session.state = "uploading";
        session.newToken();
        SESSIONS.put(session.id, session);
        System.out.println("BACKEND import " + session.id + " created for " + clientRef + " (" + session.totalParts + " parts)");
        return session.json(true);
    }

    private static JSONObject putPart(Session session, String number, byte[] data, String checksum)
            throws JSONException, Reject {
        if (!"uploading".equals(session.state)) throw new Reject(409, "import is " + session.state);
        int part;
        try {
            part = Integer.parseInt(number);
        } catch (NumberFormatException e) {
            throw new Reject(400, "invalid part number");
        }
        if (part < 0 || part >= session.totalParts) throw new Reject(400, "part out of range");
        long expected = Math.min(session.partSize, session.size - (long) part * session.partSize);
        if (data.length != expected) throw new Reject(400, "part " + part + " must be " + expected + " bytes");
        if (!sha256(data).equalsIgnoreCase(String.valueOf(checksum))) throw new Reject(422, "part checksum mismatch");
        session.parts.put(part, data);
        return new JSONObject().put("part", part).put("uploaded_parts", new JSONArray(session.parts.keySet()));
    }

    private static JSONObject complete(Session session) throws JSONException, Reject, IOException {
        if (!"uploading".equals(session.state)) return session.json(false);
        if (session.parts.size() != session.totalParts) throw new Reject(409, "parts missing");
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (byte[] data : session.parts.values()) whole.writeBytes(data);
        byte[] file = whole.toByteArray();
        if (file.length != session.size || !sha256(file).equals(session.sha256)) {
            session.state = "failed";
            session.errorCategory = "checksum_mismatch";
            session.errorMessage = "file does not match content_sha256";
            throw new Reject(422, session.errorMessage);
        }
        session.recordId = "rec_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Files.createDirectories(DIR);
        Files.write(stored(session.recordId), file);
        // The parts stay listed as uploaded (a resumed session must not send them again); their
        // bytes are let go.
        session.parts.replaceAll((part, data) -> new byte[0]);
        session.state = "transcribing";
        return session.json(false);
    }

    /** Each poll moves a completed import one processing phase on, up to done. */
    private static JSONObject poll(Session session) throws JSONException {
        if ("transcribing".equals(session.state)) {
            session.state = session.generateSummary ? "summarizing" : "done";
        } else if ("summarizing".equals(session.state)) {
            session.state = "done";
        }
        if ("done".equals(session.state) && !session.announced) {
            session.announced = true;
            System.out.println("BACKEND import " + session.id + " done: record " + session.recordId + ", "
                    + session.size + " bytes at " + stored(session.recordId));
        }
        return session.json(false);
    }

    private static void bearer(HttpExchange exchange) throws Reject {
        String value = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!value.startsWith("Bearer ") || value.substring(7).isBlank()) throw new Reject(401, "login required");
    }

    private static void scoped(HttpExchange exchange, Session session) throws Reject {
        String token = exchange.getRequestHeaders().getFirst("X-Import-Token");
        if (!session.token.equals(token) || System.currentTimeMillis() >= session.tokenExpiresAt) {
            throw new Reject(401, "import token invalid or expired");
        }
    }

    private static void answer(HttpExchange exchange, JSONObject data) throws IOException, JSONException {
        BackendServer.send(exchange, 200, new JSONObject().put("ok", true).put("data", data).toString());
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("ok", false).put("error", new JSONObject().put("message", message)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Session {
        final String id = "imp_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        final TreeMap<Integer, byte[]> parts = new TreeMap<>();
        String clientRef;
        String filename;
        String sha256;
        long size;
        int partSize;
        int totalParts;
        boolean generateSummary;
        String state;
        String token;
        long tokenExpiresAt;
        String recordId;
        String errorCategory;
        String errorMessage;
        boolean announced;

        void newToken() {
            token = UUID.randomUUID().toString();
            tokenExpiresAt = System.currentTimeMillis() + TOKEN_TTL_MS;
        }

        JSONObject json(boolean withToken) throws JSONException {
            JSONObject json = new JSONObject().put("id", id).put("client_ref", clientRef)
                    .put("filename", filename).put("size_bytes", size).put("state", state)
                    .put("part_size", partSize).put("total_parts", totalParts)
                    .put("uploaded_parts", new JSONArray(parts.keySet()));
            if (withToken) {
                json.put("import_token", token).put("token_expires_at", Instant.ofEpochMilli(tokenExpiresAt).toString());
            }
            if (recordId != null) json.put("record_id", recordId);
            if (errorCategory != null) json.put("error_category", errorCategory).put("error_message", errorMessage);
            return json;
        }
    }

    private static final class Reject extends Exception {
        final int status;

        Reject(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
