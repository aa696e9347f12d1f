package stubs.backend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app server's update API: GET /api/v1/mnemocard/app-update/android describes
 * the newest Android build it was given ({@link #serve}), and /downloads/ serves that build's APK.
 * The size and SHA-256 it announces are those of the file, unless a SHA-256 is given to announce
 * instead.
 */
public final class UpdateApi {
    private static volatile JSONObject latest;
    private static volatile Path apk;
    private static volatile String download;

    private UpdateApi() {
    }

    /** Serves versionCode with the APK at file; sha256 null announces the file's own hash. */
    public static void serve(int versionCode, String versionName, Path file, String sha256) throws Exception {
        byte[] data = Files.readAllBytes(file);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        download = "/downloads/mnemo-" + versionCode + ".apk";
        latest = new JSONObject().put("version_name", versionName).put("version_code", versionCode)
                .put("apk_url", "https://app-host.example" + download)
                .put("size_bytes", data.length).put("sha256", sha256 == null ? hex.toString() : sha256);
        apk = file;
        BackendServer.route("/api/v1/mnemocard/app-update/android", exchange -> {
            try {
                BackendServer.send(exchange, 200, new JSONObject().put("ok", true).put("data", latest).toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        BackendServer.route("/downloads/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals(download)) {
                BackendServer.send(exchange, 404, "{\"ok\":false,\"error\":{\"message\":\"no such file\"}}");
                return;
            }
            BackendServer.send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
        });
    }
}
