/*
 * Bridges the web layer to a native pipeline that stages shared or picked media and then queues it
 * for import. Shared intents and picker results are parsed into URIs and staged into
 * AudioImportStore on background threads. startImports and retry save the access token in
 * AudioImportCredentialStore, update the stored task and enqueue AudioImportWorker. listTasks and
 * the picker convert stored task JSON into camelCase objects through publicTask. The store and
 * credentials fields are set in load(), so plugin methods rely on load having run first.
 */
package com.jalmera.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@CapacitorPlugin(name = "AudioImport")
public final class AudioImportPlugin extends Plugin {
    /**
     * Once this extra is set on an intent, later offerIntent calls ignore that intent, so its
     * media is staged only once.
     */
    private static final String EXTRA_CONSUMED = "com.jalmera.app.AUDIO_IMPORT_CONSUMED";
    private static final String TAG = "JalmeRaAudioImport";
    private AudioImportStore store;
    private AudioImportCredentialStore credentials;

    @Override
    public void load() {
        store = new AudioImportStore(getContext());
        credentials = new AudioImportCredentialStore(getContext());
    }

    /**
     * Static, so it can be called without a plugin instance. It builds its own store from the
     * application context.
     */
    public static void offerIntent(Context context, Intent intent) {
        if (intent == null) return;
        if (intent.getBooleanExtra(EXTRA_CONSUMED, false)) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
        // The intent is marked before parsing, so even an intent with no usable URIs is not
        // examined again.
        intent.putExtra(EXTRA_CONSUMED, true);
        List<Uri> uris = AudioImportIntentParser.parse(intent);
        if (uris.isEmpty()) return;
        Context appContext = context.getApplicationContext();
        // Each URI is staged on its own, so one failure does not stop the rest. A failure is
        // recorded through recordFailure, and if that also throws, it is only logged.
        new Thread(() -> {
            AudioImportStore shareStore = new AudioImportStore(appContext);
            for (Uri uri : uris) {
                try {
                    shareStore.stage(uri, "share");
                } catch (Exception e) {
                    Log.w(TAG, "cannot stage shared media", e);
                    try {
                        shareStore.recordFailure(uri, "share", e);
                    } catch (Exception recordError) {
                        Log.e(TAG, "cannot persist share failure", recordError);
                    }
                }
            }
        }, "JalmeRaImportShare").start();
    }

    @PluginMethod
    public void pickFiles(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Opens the document picker for any type, but offers audio, video and octet-stream as
        // preferred types, with multiple selection allowed. The result goes to pickerResult by
        // name.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "video/*", "application/octet-stream"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(call, intent, "pickerResult");
    }

    @ActivityCallback
    private void pickerResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // A cancelled picker or a result with no data resolves with an empty items array and no
        // "rejected" key.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            JSObject empty = new JSObject();
            empty.put("items", new JSArray());
            call.resolve(empty);
            return;
        }
        List<Uri> uris = AudioImportIntentParser.parse(result.getData());
        // Staging runs off the caller's thread, and the call resolves once, after every URI has
        // been tried.
        new Thread(() -> {
            JSArray items = new JSArray();
            JSArray rejected = new JSArray();
            for (Uri uri : uris) {
                try {
                    // Asks to keep read access across restarts. Failure here is ignored.
                    getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) {
                    // Persisting the grant is optional; the import continues without it.
                }
                // The staged task is read back by id, so the returned item shows what was stored.
                // A failing URI becomes a rejected entry named by its last path segment.
                // String.valueOf turns a null message into "null".
                try { items.put(publicTask(store.read(store.stage(uri, "picker").id))); } catch (Exception e) {
                    JSObject rejectedError = new JSObject();
                    rejectedError.put("name", uri.getLastPathSegment());
                    rejectedError.put("category", AudioImportErrorMapper.category(e));
                    rejectedError.put("message", String.valueOf(e.getMessage()));
                    rejected.put(rejectedError);
                }
            }
            JSObject response = new JSObject();
            response.put("items", items);
            response.put("rejected", rejected);
            call.resolve(response);
        }, "JalmeRaImportPicker").start();
    }

    @PluginMethod
    public void listTasks(PluginCall call) {
        JSArray items = new JSArray();
        for (JSONObject task : store.list()) {
            // Cancelled tasks stay in the store but are left out of the list.
            if (!"cancelled".equals(task.optString("state"))) items.put(publicTask(task));
        }
        JSObject response = new JSObject();
        response.put("items", items);
        call.resolve(response);
    }

    @PluginMethod
    public void startImports(PluginCall call) {
        JSArray ids = call.getArray("ids", new JSArray());
        String apiBase = call.getString("apiBase", "");
        String token = call.getString("accessToken", "");
        String language = call.getString("language", "auto");
        boolean generateSummary = call.getBoolean("generateSummary", true);
        // Without a token nothing is queued, and the call is rejected with TOKEN_REQUIRED.
        if (token.isEmpty()) {
            call.reject("请先登录后导入", "TOKEN_REQUIRED");
            return;
        }
        List<String> accepted = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i, "");
            if (id.isEmpty()) continue;
            try {
                // The token is saved under the task id before the task is updated and enqueued.
                credentials.put(id, token);
                // Marks the task as queued with the request's settings and clears any earlier
                // error fields.
                JSONObject task = store.update(id, json -> json
                    .put("api_base", apiBase)
                    .put("language", language)
                    .put("generate_summary", generateSummary)
                    .put("state", "queued")
                    .put("error_category", JSONObject.NULL)
                    .put("error_message", JSONObject.NULL));
                AudioImportWorker.enqueue(getContext(), id, false);
                // Only ids that got through update and enqueue are returned. For example, ids
                // ["a", "", "b"], where "b" throws, resolve with ids ["a"].
                accepted.add(task.getString("id"));
            } catch (Exception ignored) {
                // A failing id is skipped; the remaining ids are still queued.
            }
        }
        JSObject response = new JSObject();
        response.put("ids", new JSArray(accepted));
        call.resolve(response);
    }

    @PluginMethod
    public void retry(PluginCall call) {
        String id = call.getString("id", "");
        String token = call.getString("accessToken", "");
        try {
            // The stored token is replaced only when a non-empty token is supplied.
            if (!token.isEmpty()) credentials.put(id, token);
            // Increments retry_count (2 becomes 3) and sets retry_server to true only when the
            // task already has a non-empty server_id.
            store.update(id, json -> json.put("state", "queued").put("retry_count", json.optInt("retry_count", 0) + 1).put("retry_server", !json.optString("server_id").isEmpty()).put("error_category", JSONObject.NULL).put("error_message", JSONObject.NULL));
            AudioImportWorker.enqueue(getContext(), id, true);
            JSObject response = new JSObject();
            response.put("ok", true);
            call.resolve(response);
        } catch (Exception e) { call.reject(e.getMessage(), "IMPORT_RETRY_FAILED", e); }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String id = call.getString("id", "");
        try {
            // Order: cancel the pending work, mark the task cancelled with errors cleared, remove
            // its payload, then enqueue again with the true flag. Any exception rejects with
            // IMPORT_CANCEL_FAILED.
            AudioImportWorker.cancel(getContext(), id);
            store.update(id, json -> json.put("state", "cancelled").put("error_category", JSONObject.NULL).put("error_message", JSONObject.NULL));
            store.cleanupPayload(id);
            AudioImportWorker.enqueue(getContext(), id, true);
            JSObject response = new JSObject();
            response.put("ok", true);
            call.resolve(response);
        } catch (Exception e) { call.reject(e.getMessage(), "IMPORT_CANCEL_FAILED", e); }
    }

    /**
     * Returns "" for a null object or name, for a key that is missing or JSON null, and for the
     * literal text "null" or "undefined" in any case. Other values are trimmed, so "  undefined "
     * gives "" and " r1 " gives "r1".
     */
    private static String nullableString(JSONObject object, String name) {
        if (object == null || name == null || object.isNull(name)) return "";
        String value = object.optString(name, "").trim();
        return "null".equalsIgnoreCase(value) || "undefined".equalsIgnoreCase(value) ? "" : value;
    }

    /**
     * Converts a stored snake_case task into the camelCase shape used by callers. Missing numbers
     * read as 0, missing strings as "", and missing booleans as false.
     */
    private static JSObject publicTask(JSONObject task) {
        JSObject item = new JSObject();
        item.put("id", task.optString("id"));
        item.put("clientRef", task.optString("client_ref"));
        item.put("name", task.optString("filename"));
        item.put("mime", task.optString("mime_type"));
        item.put("size", task.optLong("size_bytes"));
        item.put("sha256", task.optString("sha256"));
        item.put("sourceKind", task.optString("source_kind"));
        item.put("state", task.optString("state"));
        item.put("progress", task.optInt("progress"));
        item.put("recordId", nullableString(task, "record_id"));
        item.put("errorCategory", nullableString(task, "error_category"));
        item.put("errorMessage", nullableString(task, "error_message"));
        item.put("retryCount", task.optInt("retry_count"));
        // A stored "retryable" flag takes priority. Without one, the value comes from
        // AudioImportErrorMapper based on the error category.
        item.put("retryable", task.has("retryable") ? task.optBoolean("retryable") : AudioImportErrorMapper.retryable(task.optString("error_category")));
        item.put("cleanupFailed", task.optBoolean("cleanup_failed"));
        item.put("createdAt", task.optLong("created_at_ms"));
        item.put("updatedAt", task.optLong("updated_at_ms"));
        return item;
    }
}
