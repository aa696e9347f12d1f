/*
 * Holds the fixed facts about one staged media file and turns them into the starting JSON task
 * record. The record always begins with schema version 1, state "staged", zero retries and zero
 * progress. If no client reference is given, the file's id is used in its place.
 */
package com.jalmera.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioImportFile {
    public final String id;
    public final String filename;
    public final String mimeType;
    public final long sizeBytes;
    public final String sha256;
    public final String path;
    public final String sourceKind;
    public final String sourceUri;
    public final String clientRef;

    /**
     * Passes the id as the client reference, so callers without one of their own still get a
     * non-empty clientRef.
     */
    AudioImportFile(String id, String filename, String mimeType, long sizeBytes, String sha256, String path, String sourceKind, String sourceUri) {
        this(id, filename, mimeType, sizeBytes, sha256, path, sourceKind, sourceUri, id);
    }

    AudioImportFile(String id, String filename, String mimeType, long sizeBytes, String sha256, String path, String sourceKind, String sourceUri, String clientRef) {
        this.id = id;
        this.filename = filename;
        this.mimeType = mimeType;
        this.sizeBytes = sizeBytes;
        this.sha256 = sha256;
        this.path = path;
        this.sourceKind = sourceKind;
        this.sourceUri = sourceUri;
        // A null or empty clientRef falls back to id. For example, ("f1", …, "") stores clientRef
        // "f1".
        this.clientRef = clientRef == null || clientRef.isEmpty() ? id : clientRef;
    }

    /**
     * Calls currentTimeMillis twice, so created_at_ms and updated_at_ms can differ by a
     * millisecond.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject()
            .put("schema_version", 1)
            .put("id", id)
            .put("client_ref", clientRef)
            .put("filename", filename)
            .put("mime_type", mimeType)
            .put("size_bytes", sizeBytes)
            .put("sha256", sha256)
            .put("path", path)
            .put("source_kind", sourceKind)
            .put("source_uri", sourceUri)
            .put("state", "staged")
            .put("retry_count", 0)
            .put("progress", 0)
            .put("created_at_ms", System.currentTimeMillis())
            .put("updated_at_ms", System.currentTimeMillis());
    }
}
