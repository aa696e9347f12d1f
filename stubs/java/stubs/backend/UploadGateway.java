package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the recording upload gateway (hosts *.upload-gateway.example): it takes the app's
 * multipart/form-data POST under /upload/, keeps the received file and fields, and answers with
 * what it received (file name, type, size, SHA-256 and fields). Other hosts get 404.
 */
public final class UploadGateway {
    public static final String PREFIX = "/upload/";
    /** Every upload received so far. */
    public static final List<Upload> received = new CopyOnWriteArrayList<>();

    /** One received upload. */
    public static final class Upload {
        public final String id;
        public final String path;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public String fileName;
        public String contentType;
        public byte[] file;

        Upload(String id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    private UploadGateway() {
    }

    public static void install() {
        BackendServer.route(PREFIX, UploadGateway::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        if (!host.equals("upload-gateway.example") && !host.endsWith(".upload-gateway.example")) {
            BackendServer.send(exchange, 404, "{\"ok\":false,\"error\":{\"message\":\"unknown host\"}}");
            return;
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || !type.startsWith("multipart/form-data") || at < 0) {
            BackendServer.send(exchange, 400, "{\"ok\":false,\"error\":{\"message\":\"multipart POST expected\"}}");
            return;
        }
        Upload upload = new Upload("up_" + (received.size() + 1), exchange.getRequestURI().getPath());
        for (String name : new String[] {"Authorization", "X-App-Key", "X-Request-Id"}) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null) upload.headers.put(name, value);
        }
        byte[] body = BackendServer.body(exchange);
        byte[] delimiter = ("\r\n--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        // The body starts with the delimiter without its leading CRLF.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length - 2;
            if (startsWith(body, headersStart, "--")) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            String name = param(headers, "name");
            String fileName = param(headers, "filename");
            if (fileName != null) {
                upload.fileName = fileName;
                upload.file = content;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) upload.contentType = line.substring(13).trim();
                }
            } else if (name != null) {
                upload.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
        if (upload.file == null) {
            BackendServer.send(exchange, 400, "{\"ok\":false,\"error\":{\"message\":\"no file part\"}}");
            return;
        }
        received.add(upload);
        try {
            JSONObject answer = new JSONObject().put("ok", true).put("uploadId", upload.id)
                    .put("fileName", upload.fileName).put("contentType", upload.contentType)
                    .put("bytes", upload.file.length).put("sha256", sha256(upload.file))
                    .put("fields", new JSONObject(upload.fields));
            BackendServer.send(exchange, 201, answer.toString());
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String param(String headers, String key) {
        int at = headers.indexOf("; " + key + "=\"");
        if (at < 0) return null;
        int start = at + key.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static boolean startsWith(byte[] data, int at, String prefix) {
        return at + prefix.length() <= data.length
                && new String(data, at, prefix.length(), StandardCharsets.ISO_8859_1).equals(prefix);
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    public static String sha256(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
