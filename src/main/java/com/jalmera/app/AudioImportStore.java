/*
 * Keeps audio imports on disk, each in its own directory under the app's files directory, holding
 * an original.media payload and a manifest.json record. stage copies a content URI while enforcing
 * a size cap and a time limit and hashing with SHA-256, and stageLocalFile moves an already-local
 * temp file into place. Both return an existing unfinished import instead of a duplicate, by hash
 * or by clientRef. Manifests are written through AtomicFile and read back by id. Reads, updates,
 * listing and deletion synchronize on the store instance, so a read-mutate-write in update is not
 * interleaved with other locked calls on the same store.
 */
package com.jalmera.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class AudioImportStore {
    /**
     * 500 MiB, which is 524,288,000 bytes. stage checks it against the provider's reported size
     * and again against the running byte count, because the reported size may be unknown (-1) or
     * inaccurate.
     */
    public static final long MAX_BYTES = 500L * 1024L * 1024L;
    /**
     * 1 MiB cap shared by read and write; it also keeps the int cast of the manifest length in
     * read lossless.
     */
    private static final int MAX_MANIFEST_BYTES = 1024 * 1024;
    /**
     * 600,000 ms wall-clock budget for a single stage copy, counted from just before the input
     * stream is opened.
     */
    public static final long STAGING_TIMEOUT_MS = 10 * 60 * 1000L;

    private final Context context;
    private final File root;

    public AudioImportStore(Context context) {
        // Holding the application context rather than the caller's context avoids keeping an
        // Activity alive through the store.
        this.context = context.getApplicationContext();
        this.root = new File(this.context.getFilesDir(), "audio-imports-v1");
        if (!root.isDirectory()) {
            root.mkdirs();
        }
    }

    /**
     * Any exception during the copy deletes the new import directory before it is rethrown, so a
     * failed stage leaves no directory behind. uri must be non-null.
     */
    public AudioImportFile stage(Uri uri, String sourceKind) throws Exception {
        if (uri == null) throw new IOException("missing uri");
        ContentResolver resolver = context.getContentResolver();
        Meta meta = queryMeta(resolver, uri);
        if (meta.size > MAX_BYTES) throw new IOException("file too large: 500MB limit");
        // A 13-digit millisecond count plus 8 UUID characters gives 22 characters after the
        // prefix, inside the 8–80 range that safeId accepts.
        String id = "aimp_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8);
        File importDir = directory(id);
        if (!importDir.mkdirs()) throw new IOException("cannot create import directory");
        File sourceFile = new File(importDir, "original.media");
        // The copy goes to a .tmp name and is renamed only after sync, so original.media exists
        // only as a complete file.
        File stagedTemp = new File(importDir, "original.media.tmp");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        long deadline = System.currentTimeMillis() + STAGING_TIMEOUT_MS;
        try (InputStream input = resolver.openInputStream(uri);
             FileOutputStream output = new FileOutputStream(stagedTemp, false)) {
            if (input == null) throw new IOException("cannot open selected file");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // A zero-byte read is skipped without ending the loop; only -1 marks the end of
                // the stream.
                if (read == 0) continue;
                // The deadline is checked only after a read returns, so a read that blocks is not
                // cut short by it.
                if (System.currentTimeMillis() >= deadline) throw new IOException("staging timeout");
                total += read;
                if (total > MAX_BYTES) throw new IOException("file too large: 500MB limit");
                digest.update(buffer, 0, read);
                output.write(buffer, 0, read);
            }
            output.flush();
            output.getFD().sync();
        } catch (Exception error) {
            deleteTree(importDir);
            throw error;
        }
        // A provider that yields no bytes gives a total of 0 and is rejected, even if it reported
        // a positive size.
        if (total <= 0) {
            deleteTree(importDir);
            throw new IOException("empty file");
        }
        if (!stagedTemp.renameTo(sourceFile)) {
            deleteTree(importDir);
            throw new IOException("cannot commit staged file");
        }
        String sha256 = hex(digest.digest());

        // The lock is held only for the duplicate scan, so copies in separate stage calls run in
        // parallel.
        synchronized (this) {
            for (JSONObject existing : list()) {
                if (isTerminal(existing.optString("state"))) continue;
                // Both the byte count and the hex digest must match. Imports in a done, failed or
                // cancelled state are skipped, so re-sharing a finished file creates a new import.
                if (total == existing.optLong("size_bytes") && sha256.equals(existing.optString("sha256"))) {
                    deleteTree(importDir);
                    return fromJson(existing);
                }
            }
        }
        AudioImportFile file = new AudioImportFile(
                id, sanitizeFilename(meta.name), meta.mime, total, sha256,
                sourceFile.getAbsolutePath(), normalizeSource(sourceKind), uri.toString()
        );
        write(file.toJson());
        return file;
    }

    /**
     * Stages a pen transfer that is already held in a local temp file. The temp file is moved
     * into its own import directory as {@code original.media}. An unfinished import with the
     * same {@code clientRef} is reused instead of creating a new one.
     */
    public AudioImportFile stageLocalFile(File tempFile, String filename, String mimeType,
                                          String clientRef, String sourceKind) throws Exception {
        // These checks run before the clientRef lookup, so bad input is rejected even when a
        // matching import already exists.
        if (tempFile == null || !tempFile.isFile()) {
            throw new IOException("missing pen payload");
        }
        long size = tempFile.length();
        if (size <= 0) throw new IOException("empty file");
        if (size > MAX_BYTES) throw new IOException("file too large: 500MB limit");
        if (clientRef == null || clientRef.isEmpty() || clientRef.length() > 96) {
            throw new IOException("invalid client_ref");
        }
        synchronized (this) {
            for (JSONObject existing : list()) {
                if (isTerminal(existing.optString("state"))) continue;
                // Matching here uses clientRef alone, with no hash check. The incoming temp file
                // is dropped because the existing import already owns its payload.
                if (clientRef.equals(existing.optString("client_ref"))) {
                    //noinspection ResultOfMethodCallIgnored
                    tempFile.delete();
                    return fromJson(existing);
                }
            }
        }

        String id = "aimp_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8);
        File importDir = directory(id);
        if (!importDir.mkdirs()) throw new IOException("cannot create import directory");
        File dest = new File(importDir, "original.media");
        // Prefer a rename; fall back to copying and deleting the temp file.
        if (!tempFile.renameTo(dest)) {
            copyFile(tempFile, dest);
            if (!tempFile.delete()) {
                throw new IOException("cannot release pen payload");
            }
        }
        String sha256;
        try {
            // The hash is computed from the committed destination, after the move or copy.
            sha256 = digestOf(dest);
        } catch (Exception error) {
            deleteTree(importDir);
            throw error;
        }
        AudioImportFile file = new AudioImportFile(
                id, sanitizeFilename(filename), mimeType, size, sha256,
                dest.getAbsolutePath(), normalizeSource(sourceKind), "pen://" + clientRef, clientRef
        );
        write(file.toJson());
        return file;
    }

    /**
     * Overwrites destination and syncs it to disk before the streams close.
     */
    private static void copyFile(File source, File destination) throws IOException {
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(destination, false)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            output.flush();
            output.getFD().sync();
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns lowercase hex.
     */
    private static String digestOf(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Records a manifest-only import in the failed state with an empty sha256 and path. With a
     * null uri, the name falls back to recording.media and the MIME type to
     * application/octet-stream; an unknown size of -1 is stored as 0.
     */
    public synchronized JSONObject recordFailure(Uri uri, String sourceKind, Throwable error) throws Exception {
        Meta meta = uri == null ? new Meta(null, "application/octet-stream", -1)
                : queryMeta(context.getContentResolver(), uri);
        String id = "aimp_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject json = new AudioImportFile(id, sanitizeFilename(meta.name),
                meta.mime, Math.max(0, meta.size), "", "", normalizeSource(sourceKind),
                uri == null ? "" : uri.toString()).toJson();
        String message = error != null && error.getMessage() != null ? error.getMessage() : "无法读取分享文件";
        // Messages are cut to their first 300 characters before being stored.
        if (message.length() > 300) message = message.substring(0, 300);
        json.put("state", "failed");
        json.put("error_category", AudioImportErrorMapper.category(error));
        json.put("error_message", message);
        json.put("retryable", false);
        write(json);
        return json;
    }

    public synchronized JSONObject read(String id) throws Exception {
        File manifest = manifest(id);
        // AtomicFile puts back the backup that an interrupted write left in place of a partial file.
        if (new File(manifest.getPath() + ".bak").isFile()) new AtomicFile(manifest).openRead().close();
        // Missing, empty and oversized manifests are all reported as not found.
        if (!manifest.isFile() || manifest.length() <= 0 || manifest.length() > MAX_MANIFEST_BYTES) {
            throw new IOException("import manifest not found");
        }
        int size = (int) manifest.length();
        byte[] bytes = new byte[size];
        int read = 0;
        try (FileInputStream input = new FileInputStream(manifest)) {
            // A single read may return fewer bytes than requested, so reading repeats until size
            // bytes have arrived or the stream ends.
            while (read < size) {
                int chunk = input.read(bytes, read, size - read);
                if (chunk < 0) break;
                read += chunk;
            }
        }
        if (read != size) throw new IOException("short manifest read");
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // A missing schema_version reads as -1 and is rejected like any value other than 1.
        if (json.optInt("schema_version", -1) != 1) throw new IOException("unsupported import manifest");
        return json;
    }

    /**
     * updated_at_ms is set after the mutator runs, so any value the mutator writes to it is
     * overwritten.
     */
    public synchronized JSONObject update(String id, Mutator mutator) throws Exception {
        JSONObject json = read(id);
        mutator.apply(json);
        json.put("updated_at_ms", System.currentTimeMillis());
        write(json);
        return json;
    }

    public synchronized List<JSONObject> list() {
        // Only directories count. A directory whose name fails safeId throws inside read and is
        // skipped with the other unreadable entries.
        File[] dirs = root.listFiles(File::isDirectory);
        List<JSONObject> imports = new ArrayList<>();
        if (dirs == null) return imports;
        for (File dir : dirs) {
            try {
                imports.add(read(dir.getName()));
            } catch (Exception ignored) {
                // Skip unreadable manifests.
            }
        }
        // Newest first; a record without created_at_ms reads as 0 and sorts last.
        imports.sort(Comparator.comparingLong(item -> ((JSONObject) item).optLong("created_at_ms")).reversed());
        return imports;
    }

    public synchronized boolean cancelAndDelete(String id) {
        try {
            // The state is marked cancelled before deletion, so if deleteTree stops partway, a
            // surviving manifest no longer matches dedup lookups.
            update(id, item -> item.put("state", "cancelled"));
        } catch (Exception ignored) {
            // The directory is deleted even if the manifest cannot be updated.
        }
        return deleteTree(directory(id));
    }

    public synchronized boolean cleanupPayload(String id) {
        try {
            JSONObject json = read(id);
            File payload = new File(json.optString("path", ""));
            // An absent payload counts as deleted. Otherwise stagedFile must confirm that the path
            // lies inside the import directory, and a rejection there falls through to the catch
            // below.
            boolean deleted = !payload.exists() || stagedFile(json).delete();
            update(id, item -> item.put("local_copy_cleaned", deleted)
                    .put("cleanup_failed", !deleted));
            return deleted;
        } catch (Exception ignored) {
            try {
                update(id, item -> item.put("cleanup_failed", true));
            } catch (Exception ignore) {
                // Nothing more to record if the manifest cannot be updated.
            }
            return false;
        }
    }

    /**
     * Returns the payload only if its canonical path lies inside this import's directory and it is
     * a regular file. The trailing separator keeps a sibling directory with a longer name that
     * starts with the same id from passing the prefix test.
     */
    public File stagedFile(JSONObject json) throws IOException {
        File dir = directory(json.optString("id"));
        File file = new File(json.optString("path", ""));
        try {
            String parent = dir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(parent) || !file.isFile()) {
                throw new IOException("invalid staged file");
            }
            return file;
        } catch (IOException error) {
            throw new IOException("invalid staged file", error);
        }
    }

    private synchronized void write(JSONObject json) throws Exception {
        String id = safeId(json.getString("id"));
        File dir = directory(id);
        // A directory that recordFailure writes into may not exist yet, so write creates it when
        // needed.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create import directory");
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_MANIFEST_BYTES) throw new IOException("manifest too large");
        AtomicFile atomic = new AtomicFile(manifest(id));
        FileOutputStream output = null;
        try {
            // AtomicFile writes to a separate file and swaps it in at finishWrite; failWrite
            // discards the partial write and keeps the previous manifest.
            output = atomic.startWrite();
            output.write(bytes);
            output.flush();
            output.getFD().sync();
            atomic.finishWrite(output);
        } catch (Exception error) {
            if (output != null) atomic.failWrite(output);
            throw error;
        }
    }

    /**
     * The name starts as the URI's last path segment and the size as -1. Cursor values replace
     * them only when the provider supplies the columns.
     */
    private Meta queryMeta(ContentResolver resolver, Uri uri) {
        String name = uri.getLastPathSegment();
        long size = -1;
        try (Cursor cursor = resolver.query(
                uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null,
                null,
                null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0) name = cursor.getString(nameIndex);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
            }
        } catch (Exception ignored) {
            // Some providers hide metadata; the stream copy remains authoritative.
        }
        // getType runs outside the try block, so an exception thrown here reaches the caller.
        String type = resolver.getType(uri);
        return new Meta(name, type != null ? type : "application/octet-stream", size);
    }

    /**
     * Records without client_ref get their id in that field.
     */
    private AudioImportFile fromJson(JSONObject json) {
        return new AudioImportFile(
                json.optString("id"),
                json.optString("filename"),
                json.optString("mime_type"),
                json.optLong("size_bytes"),
                json.optString("sha256"),
                json.optString("path"),
                json.optString("source_kind"),
                json.optString("source_uri"),
                json.optString("client_ref", json.optString("id"))
        );
    }

    private File directory(String id) {
        return new File(root, safeId(id));
    }

    private File manifest(String id) {
        return new File(directory(id), "manifest.json");
    }

    private static String safeId(String id) {
        // Besides the format check, the pattern excludes dots and path separators, so an id can
        // never leave the root directory.
        if (id == null || !id.matches("aimp_[A-Za-z0-9_-]{8,80}")) {
            throw new IllegalArgumentException("invalid import id");
        }
        return id;
    }

    /**
     * Example: "a/b\n.m4a" becomes "a_b_.m4a"; null, empty input or "__" becomes recording.media.
     */
    static String sanitizeFilename(String name) {
        String safe = name == null ? "recording.media" : name.replaceAll("[\\r\\n\\\\/]", "_").trim();
        if (safe.isEmpty() || safe.replace("_", "").trim().isEmpty()) safe = "recording.media";
        // Keeping the last 180 characters preserves the file extension.
        if (safe.length() > 180) safe = safe.substring(safe.length() - 180);
        return safe;
    }

    /**
     * Any unknown or null source is stored as picker.
     */
    static String normalizeSource(String source) {
        if ("share".equals(source)) return "share";
        if ("pen".equals(source)) return "pen";
        return "picker";
    }

    private static boolean isTerminal(String state) {
        return "done".equals(state) || "failed".equals(state) || "cancelled".equals(state);
    }

    /**
     * Each byte becomes two lowercase hex digits; for a byte of 10 that is "0a", and for -1 it is
     * "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) builder.append(String.format("%02x", value));
        return builder.toString();
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, returning false
     * while leaving the remaining entries in place.
     */
    private boolean deleteTree(File target) {
        if (!target.exists()) return true;
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!deleteTree(child)) return false;
            }
        }
        return target.delete();
    }

    public interface Mutator {
        void apply(JSONObject json) throws Exception;
    }

    private static final class Meta {
        final String name;
        final String mime;
        final long size;

        Meta(String name, String mime, long size) {
            this.name = name;
            this.mime = mime;
            this.size = size;
        }
    }
}
