/*
 * Lets the web page ask the app's server whether a newer Android build exists and install it. Both
 * plugin methods run their network work on a new thread and finish the PluginCall from that
 * thread. fetchLatest reads the update description, and download stores the APK while hashing it.
 * open refuses any URL that is not https or not on AudioImportWorker's allowed hosts, and it is
 * used for both the update check and the APK download. triggerSelfUpdate hands the file to the
 * system installer only when its size and SHA-256 match what the server announced.
 */
package com.jalmera.app;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tordenix.rum.android.sdk.track.TrackInstrument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * checkUpdate and triggerSelfUpdate for the page's bridge script (JS name MnemoNative).
 *
 * <p>The newest Android build comes from the app's server (AudioImportWorker's default host):
 * {@code GET /api/v1/mnemocard/app-update/android}, answered as {@code {"ok":true,"data":{
 * "version_name","version_code","apk_url","size_bytes","sha256"}}}.
 */
@CapacitorPlugin(name = "MnemoNative")
public class MnemoNativePlugin extends Plugin {
    /**
     * Appended to the default base address of AudioImportWorker to form the update endpoint.
     */
    private static final String UPDATE_PATH = "/api/v1/mnemocard/app-update/android";
    /**
     * Must match the FileProvider authority declared for the app, otherwise getUriForFile throws
     * and the install step fails.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.jalmera.app.fileprovider";
    private static final int CONNECT_TIMEOUT_MS = 20_000;
    /**
     * The long read timeout leaves room for a slow APK download, since the same value applies to
     * every read.
     */
    private static final int READ_TIMEOUT_MS = 180_000;

    @PluginMethod
    public void checkUpdate(PluginCall call) {
        // Network calls cannot run on the calling thread, so each check gets its own short-lived
        // thread.
        new Thread(() -> {
            try {
                JSONObject latest = fetchLatest();
                JSObject result = new JSObject();
                result.put("versionName", BuildConfig.VERSION_NAME);
                result.put("versionCode", BuildConfig.VERSION_CODE);
                result.put("latestVersionName", latest.optString("version_name"));
                // getInt throws when version_code is missing or not a number, so the call is
                // rejected with UPDATE_CHECK_FAILED instead of resolving.
                result.put("latestVersionCode", latest.getInt("version_code"));
                // Example: installed code 41 and server code 42 gives hasUpdate true; an equal or
                // lower code gives false.
                result.put("hasUpdate", latest.getInt("version_code") > BuildConfig.VERSION_CODE);
                call.resolve(result);
            } catch (Exception e) {
                call.reject(String.valueOf(e.getMessage()), "UPDATE_CHECK_FAILED", e);
            }
        }, "JalmeRaUpdateCheck").start();
    }

    @PluginMethod
    public void triggerSelfUpdate(PluginCall call) {
        // The page's callback id is only echoed back in the result, so the page can match the
        // answer to its request.
        String cbId = call.getString("cbId", "");
        if (!BuildConfig.SELF_UPDATE_ENABLED) {
            call.reject("self update is disabled in this build", "UPDATE_DISABLED");
            return;
        }
        // The download runs off the plugin thread; the call resolves once the installer is opened.
        new Thread(() -> {
            JSONObject latest;
            try {
                latest = fetchLatest();
            } catch (Exception e) {
                call.reject(String.valueOf(e.getMessage()), "UPDATE_CHECK_FAILED", e);
                return;
            }
            // A missing version_code reads as 0 and is rejected as not newer.
            int versionCode = latest.optInt("version_code");
            if (versionCode <= BuildConfig.VERSION_CODE) {
                call.reject("no newer build than " + BuildConfig.VERSION_CODE, "UPDATE_NOT_NEWER");
                return;
            }
            // The file is named after the version code, so a later download of the same version
            // overwrites it.
            File apk = new File(getContext().getCacheDir(), "mnemo-" + versionCode + ".apk");
            String sha256;
            try {
                sha256 = download(latest.getString("apk_url"), apk);
            } catch (Exception e) {
                // A partial download is removed so it cannot later be mistaken for a complete
                // file.
                apk.delete();
                call.reject("download failed: " + e.getMessage(), "UPDATE_DOWNLOAD_FAILED", e);
                return;
            }
            // Size and SHA-256 must both match what the server announced; a file that does not is
            // never handed to the installer.
            if (apk.length() != latest.optLong("size_bytes", -1)
                    || !sha256.equalsIgnoreCase(latest.optString("sha256"))) {
                // A missing size_bytes reads as -1, which no file length equals, and a missing
                // sha256 reads as empty, which never equals a 64-character digest, so both fail
                // here.
                apk.delete();
                call.reject("downloaded file does not match the announced size and SHA-256", "UPDATE_VERIFY_FAILED");
                return;
            }
            try {
                // The installer cannot open a private cache path directly; the FileProvider URI,
                // with the read grant below, gives it access.
                Uri uri = FileProvider.getUriForFile(getContext(), FILE_PROVIDER_AUTHORITY, apk);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // NEW_TASK is needed when the context starting the activity is not an Activity.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } catch (Exception e) {
                call.reject("cannot open the installer: " + e.getMessage(), "UPDATE_INSTALL_FAILED", e);
                return;
            }
            // Resolving here means only that the installer screen was opened, not that the update
            // was installed.
            call.resolve(new JSObject().put("cbId", cbId));
        }, "JalmeRaSelfUpdate").start();
    }

    /** The newest Android build as the server describes it (the envelope's data). */
    private static JSONObject fetchLatest() throws Exception {
        // Passing null to normalizeBase gives the worker's default host.
        HttpURLConnection connection = open(AudioImportWorker.normalizeBase(null) + UPDATE_PATH);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int status = connection.getResponseCode();
            // On an error status the error stream is read instead, so the server's body ends up in
            // the exception message.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (input != null) copy(input, body, null);
            if (status < 200 || status >= 300) throw new Exception("HTTP " + status + ": " + body);
            JSONObject envelope = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
            // The body must be an envelope with ok true and an object under data; anything else is
            // rejected, even with a 2xx status.
            if (!envelope.optBoolean("ok") || envelope.optJSONObject("data") == null) {
                throw new Exception("server returned invalid update response");
            }
            return envelope.getJSONObject("data");
        } finally {
            connection.disconnect();
        }
    }

    /** Downloads url into target and returns the lowercase hex SHA-256 of what was written. */
    private static String download(String url, File target) throws Exception {
        // apk_url goes through the same https and host check as the update endpoint.
        HttpURLConnection connection = open(url);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new Exception("HTTP " + status);
            // The digest is fed the same bytes that are written to the file, so the hash describes
            // exactly what was stored.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(target)) {
                copy(input, output, digest);
            }
            StringBuilder hex = new StringBuilder(64);
            // Each byte becomes two lowercase hex digits, which gives 64 characters for SHA-256.
            for (byte value : digest.digest()) hex.append(String.format("%02x", value));
            return hex.toString();
        } finally {
            connection.disconnect();
        }
    }

    /** Opens an https connection to the app's allowed hosts only (AudioImportWorker's rule). */
    private static HttpURLConnection open(String url) throws Exception {
        URL target = new URL(url);
        // Any other protocol, or a host outside AudioImportWorker's allowed list, is refused
        // before a connection is opened.
        if (!"https".equalsIgnoreCase(target.getProtocol()) || !AudioImportWorker.isAllowedHost(target.getHost())) {
            throw new Exception("update URL not allowed: " + url);
        }
        // The connection is wrapped by the monitoring SDK so the request is tracked.
        HttpURLConnection connection = (HttpURLConnection) TrackInstrument.trackHttpUrlConnection(target.openConnection());
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Caches are off so every check sees the server's current answer.
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Copies until end of stream, optionally updating the digest with the same bytes, then closes
     * the input; the output is left for the caller to close.
     */
    private static void copy(InputStream input, OutputStream output, MessageDigest digest) throws Exception {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            output.write(buffer, 0, read);
            if (digest != null) digest.update(buffer, 0, read);
        }
        input.close();
    }
}
