/*
 * Runs one audio import as a resumable background job. It opens or resumes a server session for a
 * locally staged file, uploads the file in parts with a SHA-256 checksum for each part, asks the
 * server to complete the import, then polls until the server reports done or failed. Job state is
 * a JSON record in AudioImportStore keyed by the local import id, and each step writes its result
 * back so a later run resumes from there; the user access token comes from
 * AudioImportCredentialStore. require2xx sorts HTTP errors into permanent and retryable ones, and
 * doWork maps them to WorkManager results.
 */
package com.jalmera.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.tordenix.rum.android.sdk.track.TrackInstrument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioImportWorker extends Worker {
    private static final String INPUT_ID = "import_id";
    private static final String CHANNEL_ID = "jalmera_import";
    /**
     * Requested part size of 4 MiB; the server's returned part_size takes precedence. With 4 MiB
     * parts, a 10 MiB file gives parts 0 and 1 of 4 MiB each and a final part 2 of 2 MiB.
     */
    private static final int PART_SIZE = 4 * 1024 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 20_000;
    private static final int READ_TIMEOUT_MS = 180_000;
    /**
     * Upper bound on bytes read from any response body; readLimited turns anything larger into a
     * permanent invalid_response failure.
     */
    private static final int MAX_RESPONSE_BYTES = 2 * 1024 * 1024;
    /**
     * Each run stops uploading or polling after 9 minutes and returns retry, so one run never
     * holds the foreground slot indefinitely.
     */
    private static final long RUN_TIMEOUT_MS = 9L * 60L * 1000L;
    private static final long SERVER_POLL_INTERVAL_MS = 3_000L;
    /**
     * Polling repeats every 3 seconds inside a window of at most 3 minutes, further cut short by
     * the run deadline.
     */
    private static final long SERVER_POLL_WINDOW_MS = 3L * 60L * 1000L;

    private final AudioImportStore store;
    private final AudioImportCredentialStore credentials;

    public AudioImportWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
        store = new AudioImportStore(context);
        credentials = new AudioImportCredentialStore(context);
    }

    /**
     * Work is unique per import id. With replace, running or pending work of that name is
     * cancelled and this request takes its place; otherwise existing work is kept and this request
     * is dropped. Runs need a connected network, and retries back off exponentially from 15
     * seconds.
     */
    public static void enqueue(Context context, String importId, boolean replace) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        Data input = new Data.Builder().putString(INPUT_ID, importId).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AudioImportWorker.class)
                .setInputData(input)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .addTag("audio-import")
                .addTag("audio-import:" + importId)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(
                "audio-import:" + importId,
                replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
                request);
    }

    /**
     * Cancels only the scheduled or running work; this method itself changes neither the stored
     * record nor the server session.
     */
    public static void cancel(Context context, String importId) {
        WorkManager.getInstance(context).cancelUniqueWork("audio-import:" + importId);
    }

    @Override
    public Result doWork() {
        String id = getInputData().getString(INPUT_ID);
        // Without an id there is no record to update, so the work fails without retry.
        if (id == null || id.isEmpty()) return Result.failure();
        try {
            // Promotes the work to a foreground service whose notification carries a cancel
            // action; the returned future is not awaited.
            setForegroundAsync(foregroundInfo());
            JSONObject job = store.read(id);
            // A record already marked cancelled is torn down before any session request is sent.
            if ("cancelled".equals(job.optString("state"))) {
                return finishCancellation(job);
            }
            if ("done".equals(job.optString("state"))) return Result.success();
            // The 9-minute budget starts here, after the cheap local checks.
            long deadline = System.currentTimeMillis() + RUN_TIMEOUT_MS;
            // The session request is sent on every run; its response replaces the stored
            // uploaded_parts, so resumption follows the server's list of received parts.
            job = ensureSession(job);
            // The server may already report the import as done; the staged payload and the access
            // token are then dropped.
            if ("done".equals(job.optString("state"))) {
                store.cleanupPayload(id);
                credentials.delete(id);
                return Result.success();
            }
            // ensureSession has already copied the server's error fields into the record, so
            // nothing more is written here.
            if ("failed".equals(job.optString("state"))) return Result.failure();
            // The retry flag is cleared only after the retry POST gets a 2xx, so a failed attempt
            // is sent again on the next run.
            if (job.optBoolean("retry_server", false)) {
                HttpResult retry = request(job, "POST",
                        "/api/v1/mnemocard/imports/" + job.getString("server_id") + "/retry",
                        bearer(job), "{}".getBytes(StandardCharsets.UTF_8), "application/json", null);
                require2xx(retry);
                job = store.update(id, record -> record.put("retry_server", false));
            }
            if (!allPartsUploaded(job)) {
                // Earlier error fields are cleared so the record shows the new attempt rather than
                // the last failure.
                job = store.update(id, record -> record
                        .put("state", "uploading")
                        .put("error_category", JSONObject.NULL)
                        .put("error_message", JSONObject.NULL));
                job = uploadParts(job, deadline);
            }
            // A cancel (the notification's action) stops the loop; the import is then torn down on
            // the server and locally as a cancelled one is. Any other stop is run again later.
            if (getStopReason() == WorkInfo.STOP_REASON_CANCELLED_BY_APP) return finishCancellation(job);
            if (isStopped()) return Result.retry();
            // The deadline passed during upload. The record shows waiting_network, and the next
            // run sends only the parts still missing.
            if (System.currentTimeMillis() >= deadline) {
                return retryWaiting(id, "本轮上传已达到 9 分钟上限");
            }
            // Complete is authorised with the scoped import token, which is refreshed once on 401.
            HttpResult complete = scopedRequestWithRefresh(job, "POST",
                    "/api/v1/mnemocard/imports/" + job.getString("server_id") + "/complete",
                    "{}".getBytes(StandardCharsets.UTF_8), "application/json", null);
            require2xx(complete);
            // A server phase already recorded by polling is kept. Progress is raised to at least
            // 96, above the 94 that uploading can reach, so it never moves backwards.
            job = store.update(id, record -> {
                if (!isServerPhase(record.optString("state"))) record.put("state", "processing");
                record.put("progress", Math.max(96, record.optInt("progress")));
            });
            return pollUntilSettled(job, deadline);
        } catch (PermanentFailure error) {
            // A cancellation recorded while the run was failing takes precedence over recording
            // the failure.
            if (isCancelled(id)) return retryCancellation(id);
            fail(id, error.category, error.getMessage());
            return Result.failure();
        } catch (Exception error) {
            if (isCancelled(id)) return retryCancellation(id);
            String category = AudioImportErrorMapper.category(error);
            // Retryable categories are retried while the attempt count, which starts at 0, is
            // below 20; on attempt 20 the failure is recorded instead.
            if (getRunAttemptCount() < 20 && AudioImportErrorMapper.retryable(category)) {
                return retryWaiting(id, String.valueOf(error.getMessage()));
            }
            fail(id, category, String.valueOf(error.getMessage()));
            return Result.failure();
        }
    }

    /**
     * Registers or re-opens the server session for this file. A missing required record field such
     * as client_ref or sha256 throws JSONException, which lands in doWork's generic catch.
     */
    private JSONObject ensureSession(JSONObject job) throws Exception {
        JSONObject body = new JSONObject()
                .put("client_ref", job.getString("client_ref"))
                .put("filename", job.getString("filename"))
                .put("mime_type", job.optString("mime_type", "application/octet-stream"))
                .put("size_bytes", job.getLong("size_bytes"))
                .put("content_sha256", job.getString("sha256"))
                .put("source_kind", job.optString("source_kind", "picker"))
                .put("language", job.optString("language", "auto"))
                .put("generate_summary", job.optBoolean("generate_summary", true))
                .put("part_size", PART_SIZE);
        HttpResult result = request(job, "POST", "/api/v1/mnemocard/imports", bearer(job),
                body.toString().getBytes(StandardCharsets.UTF_8), "application/json", null);
        require2xx(result);
        JSONObject data = envelopeData(result.body);
        // The server response is merged into the stored record: session id, scoped token, part
        // layout and state. Optional fields fall back to the values already stored.
        return store.update(job.getString("id"), record -> {
            record.put("server_id", data.getString("id"));
            record.put("import_token", data.getString("import_token"));
            record.put("token_expires_at", data.optString("token_expires_at"));
            record.put("part_size", data.optInt("part_size", PART_SIZE));
            record.put("total_parts", data.getInt("total_parts"));
            record.put("uploaded_parts", data.optJSONArray("uploaded_parts") == null
                    ? new JSONArray() : data.getJSONArray("uploaded_parts"));
            String state = data.optString("state", record.optString("state"));
            record.put("state", state);
            record.put("record_id", data.optString("record_id", record.optString("record_id")));
            record.put("error_category", data.optString("error_category", record.optString("error_category")));
            record.put("error_message", data.optString("error_message", record.optString("error_message")));
            if ("done".equals(state)) record.put("progress", 100);
        });
    }

    /**
     * Uploads missing parts in ascending order. Each acknowledged part is persisted at once, so a
     * crash loses at most the part in flight. The loop stops early at the deadline or when the work
     * is stopped and returns the job as it stands.
     */
    private JSONObject uploadParts(JSONObject currentJob, long deadline) throws Exception {
        JSONObject job = currentJob;
        File input = store.stagedFile(job);
        int partSize = job.optInt("part_size", PART_SIZE);
        int total = job.getInt("total_parts");
        // Entries that are not numbers are dropped, and duplicates collapse, so only real part
        // indexes are skipped.
        Set<Integer> uploaded = numberSet(job.optJSONArray("uploaded_parts"));
        for (int part = 0; part < total; part++) {
            if (uploaded.contains(part)) continue;
            // Checked before each part, so a stop or the deadline leaves the part list consistent
            // and ends the loop cleanly.
            if (isStopped() || System.currentTimeMillis() >= deadline) break;
            // The long cast keeps large offsets exact: part 600 × 4 MiB is about 2.5 GB, beyond
            // int range.
            long offset = (long) part * partSize;
            // Only the last part is normally shorter than partSize; for a 10 MiB file, part 2
            // starts at 8 MiB and expects 2 MiB.
            int expected = (int) Math.min(partSize, input.length() - offset);
            // A declared part count larger than the file can fill yields zero or negative length,
            // which retrying cannot cure.
            if (expected <= 0) throw new PermanentFailure("file_unavailable", "staged file is shorter than declared");
            // The part is read once to hash it and again to send it; the server checks the hash in
            // the X-Part-Sha256 header.
            String checksum = partSha256(input, offset, expected);
            HttpResult result = uploadPartWithRefresh(job, input, part, offset, expected, checksum);
            require2xx(result);
            uploaded.add(part);
            // Upload maps onto 0–94 percent; 3 of 5 parts gives round(56.4) = 56.
            int progress = Math.min(94, (int) Math.round(94.0 * uploaded.size() / total));
            int finishedPart = part;
            // The stored list is re-read inside the update and the part appended only if absent,
            // so a resumed run never records it twice.
            job = store.update(job.getString("id"), record -> {
                JSONArray values = record.optJSONArray("uploaded_parts");
                if (values == null) values = new JSONArray();
                boolean exists = false;
                for (int index = 0; index < values.length(); index++) {
                    if (values.optInt(index, -1) == finishedPart) exists = true;
                }
                if (!exists) values.put(finishedPart);
                record.put("uploaded_parts", values);
                record.put("progress", progress);
            });
        }
        return job;
    }

    private Result pollUntilSettled(JSONObject job, long deadline) throws Exception {
        String id = job.getString("id");
        // The polling window ends at whichever comes first, three minutes from now or the run
        // deadline.
        long pollDeadline = Math.min(deadline, System.currentTimeMillis() + SERVER_POLL_WINDOW_MS);
        while (!isCancelled(id)) {
            Result result = pollOnce(job);
            // Success returns directly; a server failure arrives as a PermanentFailure thrown by
            // pollOnce and handled in doWork.
            if (!(result instanceof Result.Retry)) return result;
            // Stops before a sleep that would pass the window and returns retry, leaving the last
            // server phase in the record.
            if (System.currentTimeMillis() + SERVER_POLL_INTERVAL_MS >= pollDeadline) return result;
            Thread.sleep(SERVER_POLL_INTERVAL_MS);
        }
        // The record became cancelled between polls.
        return retryCancellation(id);
    }

    /**
     * Reads the server state once. Done finishes the job, failed throws, and any other state is
     * stored with its progress and reported as retry.
     */
    private Result pollOnce(JSONObject job) throws Exception {
        HttpResult result = request(job, "GET", "/api/v1/mnemocard/imports/" + job.getString("server_id"),
                bearer(job), null, null, null);
        require2xx(result);
        JSONObject data = envelopeData(result.body);
        String state = data.optString("state");
        if ("done".equals(state)) {
            store.update(job.getString("id"), record -> record
                    .put("state", "done").put("progress", 100)
                    .put("record_id", data.optString("record_id")));
            store.cleanupPayload(job.getString("id"));
            return Result.success();
        }
        if ("failed".equals(state)) {
            String category = data.optString("error_category", "unknown");
            String message = data.optString("error_message", "导入处理失败");
            throw new PermanentFailure(category, message);
        }
        // Unknown or empty server states are stored as processing with 96 percent.
        if (!isServerPhase(state)) state = "processing";
        int progress = phaseProgress(state);
        String finalState = state;
        store.update(job.getString("id"), record -> record
                .put("state", finalState)
                .put("progress", Math.max(progress, record.optInt("progress")))
                .put("error_message", JSONObject.NULL));
        return Result.retry();
    }

    /**
     * Deletes the server session if one exists, then the local token and record. A 404 means the
     * session is already gone and still counts as success. Other errors throw, and doWork then
     * retries the cancellation.
     */
    private Result finishCancellation(JSONObject job) throws Exception {
        String serverId = job.optString("server_id");
        if (!serverId.isEmpty()) {
            HttpResult result = request(job, "DELETE",
                    "/api/v1/mnemocard/imports/" + serverId, bearer(job), null, null, null);
            if (result.status != 404) require2xx(result);
        }
        String id = job.getString("id");
        credentials.delete(id);
        store.cancelAndDelete(id);
        return Result.success();
    }

    // On 401 the scoped import token is refreshed once and the part is sent again.
    private HttpResult uploadPartWithRefresh(JSONObject job, File input, int part,
                                             long offset, int length, String checksum) throws Exception {
        String path = "/api/v1/mnemocard/imports/" + job.getString("server_id") + "/parts/" + part;
        HttpResult result = uploadRequest(job, path, input, offset, length, checksum);
        if (result.status != 401) return result;
        // The refreshed record supplies the new token for the single second attempt; another 401
        // then becomes a permanent token_expired failure in require2xx.
        job = refreshScopedToken(job);
        return uploadRequest(job, path, input, offset, length, checksum);
    }

    /**
     * Same single-refresh pattern as part uploads, for JSON requests sent with the X-Import-Token
     * header.
     */
    private HttpResult scopedRequestWithRefresh(JSONObject job, String method, String path,
                                                byte[] body, String contentType, String checksum) throws Exception {
        HttpResult result = request(job, method, path, scoped(job), body, contentType, checksum);
        if (result.status != 401) return result;
        job = refreshScopedToken(job);
        return request(job, method, path, scoped(job), body, contentType, checksum);
    }

    /**
     * Obtains a fresh scoped token using the user's bearer token and stores it with its expiry.
     */
    private JSONObject refreshScopedToken(JSONObject job) throws Exception {
        HttpResult result = request(job, "POST",
                "/api/v1/mnemocard/imports/" + job.getString("server_id") + "/token",
                bearer(job), "{}".getBytes(StandardCharsets.UTF_8), "application/json", null);
        require2xx(result);
        JSONObject data = envelopeData(result.body);
        return store.update(job.getString("id"), record -> record
                .put("import_token", data.getString("import_token"))
                .put("token_expires_at", data.optString("token_expires_at")));
    }

    private HttpResult uploadRequest(JSONObject job, String path, File input,
                                     long offset, int length, String checksum) throws Exception {
        HttpURLConnection connection = open(job, "PUT", path);
        connection.setDoOutput(true);
        // Fixed-length streaming sends the part straight from the file without buffering it whole,
        // and the request must carry exactly length bytes.
        connection.setFixedLengthStreamingMode(length);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("X-Import-Token", job.getString("import_token"));
        connection.setRequestProperty("X-Part-Sha256", checksum);
        try (RandomAccessFile file = new RandomAccessFile(input, "r");
             OutputStream output = connection.getOutputStream()) {
            file.seek(offset);
            byte[] buffer = new byte[64 * 1024];
            int remaining = length;
            while (remaining > 0) {
                int read = file.read(buffer, 0, Math.min(buffer.length, remaining));
                // The file got shorter between hashing and sending.
                if (read < 0) throw new PermanentFailure("file_unavailable", "staged file ended during upload");
                output.write(buffer, 0, read);
                remaining -= read;
            }
            output.flush();
        }
        return finish(connection);
    }

    /**
     * A null authorization skips the header; a null body sends nothing, as GET and DELETE need.
     * Streaming mode is set before the output stream is opened, as HttpURLConnection requires.
     */
    private HttpResult request(JSONObject job, String method, String path, Header authorization,
                               byte[] body, String contentType, String partChecksum) throws Exception {
        HttpURLConnection connection = open(job, method, path);
        if (authorization != null) connection.setRequestProperty(authorization.name, authorization.value);
        if (partChecksum != null) connection.setRequestProperty("X-Part-Sha256", partChecksum);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            if (contentType != null) connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
                output.flush();
            }
        }
        return finish(connection);
    }

    private HttpURLConnection open(JSONObject job, String method, String path) throws Exception {
        // The base URL is checked on every request, so a record with a disallowed api_base fails
        // before any connection is opened.
        String base = normalizeBase(job.getString("api_base"));
        URL url = new URL(base + path);
        // The connection is passed through TrackInstrument, and the connection it returns is the
        // one configured and used.
        HttpURLConnection connection = (HttpURLConnection) TrackInstrument.trackHttpUrlConnection(url.openConnection());
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-App-Key", "YOUR_APP_KEY");
        return connection;
    }

    private HttpResult finish(HttpURLConnection connection) throws Exception {
        try {
            int status = connection.getResponseCode();
            // Status 400 and above is read from the error stream, where HttpURLConnection puts
            // error bodies.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResult(status, readLimited(input));
        } finally {
            // Disconnects whether reading succeeds or throws.
            connection.disconnect();
        }
    }

    private static String readLimited(InputStream input) throws Exception {
        // A missing stream yields an empty body, which envelopeData rejects as invalid JSON.
        if (input == null) return "";
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int total = 0;
            int read;
            while ((read = source.read(chunk)) >= 0) {
                if (read == 0) continue;
                total += read;
                // The check runs before writing, so no more than MAX_RESPONSE_BYTES is ever
                // buffered.
                if (total > MAX_RESPONSE_BYTES) throw new PermanentFailure("invalid_response", "response too large");
                output.write(chunk, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Accepts only an envelope with ok true and an object under data, and returns that object.
     */
    private static JSONObject envelopeData(String body) throws Exception {
        JSONObject envelope = new JSONObject(body);
        if (!envelope.optBoolean("ok") || envelope.optJSONObject("data") == null) {
            throw new PermanentFailure("invalid_response", "server returned invalid import response");
        }
        return envelope.getJSONObject("data");
    }

    /**
     * Uses error.message from a JSON body when present, else the raw body. Client errors other
     * than 408 and 429 are permanent, and 401 is labelled token_expired. Redirects, 5xx, 408 and
     * 429 throw a plain Exception; AudioImportErrorMapper decides whether to retry them, so a 503
     * can be retried.
     */
    private static void require2xx(HttpResult result) throws Exception {
        if (result.status >= 200 && result.status < 300) return;
        String message = result.body;
        try {
            JSONObject error = new JSONObject(result.body).optJSONObject("error");
            if (error != null) message = error.optString("message", message);
        } catch (Exception ignored) { }
        if (result.status >= 400 && result.status < 500
                && result.status != 408 && result.status != 429) {
            String category = result.status == 401 ? "token_expired" : "request_rejected";
            throw new PermanentFailure(category, "HTTP " + result.status + ": " + message);
        }
        throw new Exception("network HTTP " + result.status + ": " + message);
    }

    /**
     * An empty stored access token is permanent, because no retry can produce one.
     */
    private Header bearer(JSONObject job) throws Exception {
        String token = credentials.get(job.getString("id"));
        if (token.isEmpty()) throw new PermanentFailure("token_expired", "access token missing");
        return new Header("Authorization", "Bearer " + token);
    }

    private static Header scoped(JSONObject job) throws Exception {
        String token = job.optString("import_token");
        // Unlike a missing access token, this is a plain Exception whose retryability
        // AudioImportErrorMapper decides.
        if (token.isEmpty()) throw new Exception("import token missing");
        return new Header("X-Import-Token", token);
    }

    static String normalizeBase(String raw) throws Exception {
        String value = raw == null || raw.trim().isEmpty() ? "https://app-host.example" : raw.trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        URI uri = URI.create(value);
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || !isAllowedHost(host)) {
            throw new PermanentFailure("url_blocked", "import API URL not allowed");
        }
        return value;
    }

    /**
     * Allows the exact domains or their subdomains; the suffix includes the leading dot, so a host
     * that only ends in the same letters is refused.
     */
    static boolean isAllowedHost(String host) {
        return "api-host.example".equals(host) || host.endsWith(".api-host.example")
                || "app-host.example".equals(host) || host.endsWith(".app-host.example");
    }

    /**
     * Hashes exactly length bytes from offset and returns 64 lowercase hex characters.
     */
    private static String partSha256(File input, long offset, int length) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (RandomAccessFile file = new RandomAccessFile(input, "r")) {
            file.seek(offset);
            byte[] buffer = new byte[64 * 1024];
            int remaining = length;
            while (remaining > 0) {
                int read = file.read(buffer, 0, Math.min(buffer.length, remaining));
                if (read < 0) throw new PermanentFailure("file_unavailable", "staged file ended during checksum");
                digest.update(buffer, 0, read);
                remaining -= read;
            }
        }
        StringBuilder builder = new StringBuilder(64);
        for (byte value : digest.digest()) builder.append(String.format("%02x", value));
        return builder.toString();
    }

    /**
     * Unreadable entries become -1 through optInt and are removed after the loop.
     */
    private static Set<Integer> numberSet(JSONArray values) {
        Set<Integer> result = new HashSet<>();
        if (values == null) return result;
        for (int index = 0; index < values.length(); index++) result.add(values.optInt(index, -1));
        result.remove(-1);
        return result;
    }

    /**
     * A missing or zero part count counts as not uploaded, so the upload path still runs.
     */
    private static boolean allPartsUploaded(JSONObject job) {
        int total = job.optInt("total_parts", 0);
        return total > 0 && numberSet(job.optJSONArray("uploaded_parts")).size() >= total;
    }

    private static boolean isServerPhase(String state) {
        return "probing".equals(state) || "normalizing".equals(state)
                || "transcribing".equals(state) || "summarizing".equals(state);
    }

    /**
     * Maps the four server phases onto 96–99 percent, just after upload's 94 and the completion
     * step's 96.
     */
    private static int phaseProgress(String state) {
        if ("probing".equals(state)) return 96;
        if ("normalizing".equals(state)) return 97;
        if ("transcribing".equals(state)) return 98;
        if ("summarizing".equals(state)) return 99;
        return 96;
    }

    /**
     * A failure to write the record is ignored, so the run still returns retry.
     */
    private Result retryWaiting(String id, String message) {
        try {
            store.update(id, record -> record.put("state", "waiting_network").put("error_message", message));
        } catch (Exception ignored) { }
        return Result.retry();
    }

    /**
     * A record that cannot be read is treated as not cancelled.
     */
    private boolean isCancelled(String id) {
        try { return "cancelled".equals(store.read(id).optString("state")); }
        catch (Exception ignored) { return false; }
    }

    /**
     * Retries cancellation up to the same 20-attempt limit; after that, the local token and record
     * are removed without another server delete.
     */
    private Result retryCancellation(String id) {
        if (getRunAttemptCount() < 20) return Result.retry();
        credentials.delete(id);
        store.cancelAndDelete(id);
        return Result.failure();
    }

    /**
     * Failures to write the record are ignored; the result is failure either way.
     */
    private void fail(String id, String category, String message) {
        try {
            store.update(id, record -> record
                    .put("state", "failed")
                    .put("error_category", category)
                    .put("error_message", message == null ? "导入失败" : message));
        } catch (Exception ignored) { }
    }

    /**
     * Creates the low-importance channel on Android O and later. The cancel action is
     * WorkManager's cancel intent for this work id, which stops the work with the cancelled-by-app
     * reason that doWork checks. From Q on, the service is typed as data sync.
     */
    private ForegroundInfo foregroundInfo() {
        Context context = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID, "录音导入", NotificationManager.IMPORTANCE_LOW));
            }
        }
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("正在导入录音")
                .setContentText("离开应用后仍会继续")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "取消",
                        WorkManager.getInstance(context).createCancelPendingIntent(getId()))
                .build();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new ForegroundInfo(41027, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                : new ForegroundInfo(41027, notification);
    }

    private static final class Header {
        final String name;
        final String value;

        Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private static final class HttpResult {
        final int status;
        final String body;

        HttpResult(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Carries an error category that doWork records without retrying, unless the import was
     * cancelled.
     */
    private static final class PermanentFailure extends Exception {
        final String category;

        PermanentFailure(String category, String message) {
            super(message);
            this.category = category;
        }
    }
}
