/*
 * Keeps each recording session in its own directory under one root, holding numbered raw PCM
 * segment files, a manifest.json that describes the session, and optional WAV or M4A exports.
 * create writes the first manifest. Every later update goes through write, which syncs a temporary
 * file and renames it over the manifest, while read checks size and schema version before
 * returning one. After a crash, salvageTempSegments promotes segment .tmp files and registers
 * unlisted segments, and completedSegments then gives the ordered files for merging.
 * listRecoverable, markUploaded and cleanupUploadedOlderThan walk the root to surface unfinished
 * sessions, purge PCM after upload and remove old uploaded sessions, and each id is checked by
 * safeId when directory turns it into a path.
 */
package com.jalmera.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Durable local-first recording store. A session directory contains PCM segment
 * files and an atomically replaced manifest.
 */
public final class RecordingSessionStore {
    /**
     * Written into every new manifest; read rejects any manifest whose schema_version differs, so
     * raising it makes older sessions unreadable and thus invisible to listRecoverable and
     * cleanup.
     */
    public static final int SCHEMA_VERSION = 1;
    /**
     * Parent of all session directories; every session path is built from it through directory.
     */
    private final File root;

    /**
     * The production root is the app-private files directory plus recordings-v1.
     */
    public RecordingSessionStore(Context context) {
        this(new File(context.getFilesDir(), "recordings-v1"));
    }

    /**
     * Package-private constructor that takes the root directly; the mkdirs result is not checked,
     * but create and write call mkdirs on the session directory, which also builds a missing root.
     */
    RecordingSessionStore(File root) {
        this.root = root;
        if (!root.isDirectory()) root.mkdirs();
    }

    public synchronized JSONObject create(int sampleRate, int channels, int pcmBits) throws IOException, JSONException {
        // Wall-clock milliseconds plus the first eight lowercase hex characters of a random UUID,
        // the exact form safeId accepts, e.g. rec_12345_3f2a9c1d.
        String id = "rec_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8);
        File dir = directory(id);
        // mkdirs returns false when the directory already exists, so an id collision fails instead
        // of reusing another session's directory.
        if (!dir.mkdirs()) throw new IOException("cannot create session directory");
        // started_at_ms is read from the clock separately from the id timestamp, so the two values
        // can differ slightly.
        JSONObject manifest = new JSONObject()
                .put("schema_version", SCHEMA_VERSION)
                .put("session_id", id)
                .put("state", "recording")
                .put("started_at_ms", System.currentTimeMillis())
                .put("sample_rate", sampleRate)
                .put("channels", channels)
                .put("pcm_bits", pcmBits)
                .put("duration_ms", 0)
                .put("paused_ms", 0)
                .put("segments", new JSONArray())
                .put("capture_recovered", false)
                .put("last_error", JSONObject.NULL);
        // Persisted before returning, so the session is visible on disk at once; listRecoverable
        // deletes it later if no segment ever holds two bytes.
        write(manifest);
        return manifest;
    }

    /**
     * Throws IllegalArgumentException through safeId for ids outside the rec_ pattern, which keeps
     * path separators and dot entries out of the path.
     */
    public File directory(String id) {
        return new File(root, safeId(id));
    }

    public File segment(String id, int index) {
        // The index is zero-padded to five digits, e.g. 7 gives segment-00007.pcm, the form the
        // segment-[0-9]{5} patterns elsewhere match; an index of 100000 or more has six digits and
        // those patterns no longer see it.
        return new File(directory(id), String.format(java.util.Locale.US, "segment-%05d.pcm", index));
    }

    /**
     * Prefers a non-empty AAC/M4A export and falls back to the WAV file.
     */
    public File output(String id) {
        File aac = aacOutput(id);
        // The WAV path is returned whether or not that file exists, so a missing or empty M4A
        // never yields null.
        return aac.isFile() && aac.length() > 0 ? aac : wavOutput(id);
    }

    public File wavOutput(String id) {
        return new File(directory(id), "recording.wav");
    }

    public File aacOutput(String id) {
        return new File(directory(id), "recording.m4a");
    }

    public synchronized void write(JSONObject manifest) throws IOException, JSONException {
        // Only session_id is read to locate the directory; the whole object is then serialized as
        // UTF-8.
        File dir = directory(manifest.getString("session_id"));
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create manifest directory");
        File manifestFile = new File(dir, "manifest.json");
        File temp = new File(dir, "manifest.json.tmp");
        // Opening with append false truncates any temp file left behind by an earlier interrupted
        // write.
        try (FileOutputStream out = new FileOutputStream(temp, false)) {
            out.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Forces the bytes to storage before the rename, so the renamed manifest is not left
            // pointing at unwritten content after a power loss.
            out.getFD().sync();
        }
        // Keep the prior manifest until the replacement has been synced. The rename replaces it in
        // one step, so a manifest exists at every moment; deleting first is only the fallback for
        // a file system whose rename will not replace.
        if (temp.renameTo(manifestFile)) return;
        if (manifestFile.exists() && !manifestFile.delete()) {
            throw new IOException("cannot replace manifest");
        }
        if (!temp.renameTo(manifestFile)) throw new IOException("cannot commit manifest");
    }

    public synchronized JSONObject read(String id) throws IOException, JSONException {
        File manifestFile = new File(directory(id), "manifest.json");
        if (!manifestFile.isFile()) throw new IOException("manifest not found");
        // The 512 KiB cap also keeps the int cast of the length below valid.
        if (manifestFile.length() > 512 * 1024) throw new IOException("manifest too large");
        byte[] bytes = new byte[(int) manifestFile.length()];
        try (FileInputStream input = new FileInputStream(manifestFile)) {
            int offset = 0;
            // A single read may return fewer bytes than requested, so it loops until the buffer is
            // full.
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                // End of stream before the buffer fills means the file shrank after its length was
                // taken, which is reported as a short read just below.
                if (read < 0) break;
                offset += read;
            }
            if (offset != bytes.length) throw new IOException("short manifest read");
        }
        JSONObject object = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // A missing schema_version reads as -1 and is rejected like any other mismatch; parse
        // errors surface earlier as JSONException.
        if (object.optInt("schema_version", -1) != SCHEMA_VERSION) throw new IOException("unsupported manifest schema");
        return object;
    }

    /**
     * Returns manifests in one of six listed states, newest start first. Sessions in those states
     * without usable PCM are deleted as a side effect, while other states and unreadable manifests
     * are left on disk.
     */
    public synchronized List<JSONObject> listRecoverable() {
        File[] dirs = root.listFiles(File::isDirectory);
        // A null listing, e.g. a missing or unreadable root, yields an empty list.
        if (dirs == null) return Collections.emptyList();
        List<JSONObject> recoverable = new ArrayList<>();
        for (File dir : dirs) {
            try {
                JSONObject manifest = read(dir.getName());
                String state = manifest.optString("state");
                if ("recording".equals(state)
                        || "paused".equals(state)
                        || "paused_storage".equals(state)
                        || "interrupted".equals(state)
                        || "finalizing".equals(state)
                        || "ready".equals(state)) {
                    // Counts bytes on disk, not the manifest's segment list, so a session whose
                    // manifest was never updated after recording still surfaces.
                    if (effectiveAudioBytes(dir.getName()) > 0) {
                        recoverable.add(manifest);
                    } else {
                        deleteTree(dir);
                    }
                }
            } catch (Exception ignored) {
                // Do not delete directories whose manifest cannot be read.
            }
        }
        // Descending by started_at_ms; a missing value reads as 0 and sorts last.
        recoverable.sort((a, b) -> Long.compare(b.optLong("started_at_ms"), a.optLong("started_at_ms")));
        return recoverable;
    }

    /** Sum PCM segment files (temporary ones included) of at least two bytes, regardless of the manifest. */
    public long effectiveAudioBytes(String id) {
        // A missing directory lists as null and gives 0; files under two bytes, the same threshold
        // salvageTempSegments skips, are left out, while odd lengths of two or more count in full.
        File[] files = directory(id).listFiles((d, name) -> name.matches("segment-[0-9]{5}\\.pcm(\\.tmp)?"));
        if (files == null) return 0;
        long total = 0;
        for (File file : files) {
            if (file.isFile() && file.length() >= 2) total += file.length();
        }
        return total;
    }

    /** Count PCM segment files of at least two bytes. */
    public int effectiveSegmentCount(String id) {
        // Same name pattern and threshold as effectiveAudioBytes, so a final segment and a .tmp
        // file beside it count as two.
        File[] files = directory(id).listFiles((d, name) -> name.matches("segment-[0-9]{5}\\.pcm(\\.tmp)?"));
        if (files == null) return 0;
        int count = 0;
        for (File file : files) if (file.isFile() && file.length() >= 2) count++;
        return count;
    }

    /** Derive duration from the PCM bytes on disk. */
    public long effectiveDurationMs(JSONObject manifest) {
        String id = manifest.optString("session_id");
        // Bytes per second is sample rate times channels times bytes per sample, with defaults
        // 16000, 1 and 16 bits; e.g. 16000 Hz mono 16-bit gives 32000 bytes/s, so 96000 bytes on
        // disk report 3000 ms.
        long bytesPerSecond = (long) manifest.optInt("sample_rate", 16000)
                * Math.max(1, manifest.optInt("channels", 1))
                * Math.max(1, manifest.optInt("pcm_bits", 16) / 8);
        // The channel and byte factors are at least 1, so this guard catches a zero or negative
        // sample_rate; the division then truncates to whole milliseconds.
        if (bytesPerSecond <= 0) return 0;
        return effectiveAudioBytes(id) * 1000 / bytesPerSecond;
    }

    public List<File> completedSegments(JSONObject manifest) {
        // Merges two sources into one map keyed by file name: manifest entries flagged complete
        // whose file is non-empty come first, then unlisted non-empty segment files found on disk.
        // Temp files are excluded.
        File dir = directory(manifest.optString("session_id"));
        Map<String, File> files = new LinkedHashMap<>();
        JSONArray array = manifest.optJSONArray("segments");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null || !item.optBoolean("complete", false)) continue;
                File file = new File(dir, item.optString("file"));
                if (file.isFile() && file.length() > 0) files.put(file.getName(), file);
            }
        }
        File[] discovered = dir.listFiles((d, name) -> name.matches("segment-[0-9]{5}\\.pcm"));
        if (discovered != null) {
            for (File file : discovered) if (file.isFile() && file.length() > 0) files.putIfAbsent(file.getName(), file);
        }
        List<File> result = new ArrayList<>(files.values());
        // Five-digit padding makes name order equal index order, e.g. segment-00002 before
        // segment-00010.
        result.sort(Comparator.comparing(File::getName));
        return result;
    }

    /** Durably adopt pending temp bytes and any discovered final segment. */
    public synchronized void salvageTempSegments(JSONObject manifest) throws Exception {
        // The passed manifest object is mutated in place and written once at the end, so the
        // caller's copy reflects the adopted segments.
        File dir = directory(manifest.getString("session_id"));
        // A null listing for a missing directory is treated as no temp files by the loop below.
        File[] tempFiles = dir.listFiles((d, name) -> name.matches("segment-[0-9]{5}\\.pcm\\.tmp"));
        JSONArray array = manifest.optJSONArray("segments");
        if (array == null) {
            array = new JSONArray();
            manifest.put("segments", array);
        }
        // Name order means new entries are appended in index order.
        if (tempFiles != null && tempFiles.length > 0) Arrays.sort(tempFiles, Comparator.comparing(File::getName));
        for (File temp : tempFiles == null ? new File[0] : tempFiles) {
            // Temp files under two bytes are skipped and stay on disk.
            if (temp.length() < 2) continue;
            if ((temp.length() & 1) != 0) {
                // A process can stop inside write(). Truncate to a sample boundary;
                // this can at most remove one incomplete byte.
                try (RandomAccessFile file = new RandomAccessFile(temp, "rw")) {
                    file.setLength(temp.length() - 1);
                }
            }
            // Strips the four-character .tmp suffix, e.g. segment-00003.pcm.tmp becomes
            // segment-00003.pcm.
            String name = temp.getName().substring(0, temp.getName().length() - 4);
            File destination = new File(dir, name);
            if (destination.exists()) {
                // temp.length() is queried again here, so it reflects any truncation above; an
                // equal or longer final file wins and the temp is discarded.
                if (destination.length() >= temp.length()) {
                    temp.delete();
                } else {
                    // A crash can leave a shorter final file beside the
                    // temporary one; the longer temporary file replaces it.
                    destination.delete();
                    if (!temp.renameTo(destination)) continue;
                }
            } else {
                // When a rename fails, the segment is not registered and the loop moves to the
                // next temp file.
                if (!temp.renameTo(destination)) continue;
            }
            if (!destination.isFile() || destination.length() <= 0) continue;
            // Parses the five digits after the segment- prefix, e.g. 00003 gives index 3.
            int index = Integer.parseInt(name.substring("segment-".length(), "segment-".length() + 5));
            // Entries already listed by file name are not duplicated, and their existing fields,
            // including bytes, are kept as they were.
            if (!segmentRegistered(array, name)) {
                array.put(new JSONObject()
                        .put("index", index)
                        .put("file", name)
                        .put("bytes", destination.length())
                        .put("complete", true)
                        .put("recovered", true));
            }
        }
        // A second pass adopts final segment files never registered; files just renamed from temps
        // are already listed and are skipped.
        File[] finals = dir.listFiles((d, name) -> name.matches("segment-[0-9]{5}\\.pcm"));
        if (finals != null) {
            Arrays.sort(finals, Comparator.comparing(File::getName));
            for (File file : finals) {
            if (file.isFile() && file.length() > 0 && !segmentRegistered(array, file.getName())) {
                int index = Integer.parseInt(file.getName().substring("segment-".length(), "segment-".length() + 5));
                array.put(new JSONObject()
                        .put("index", index)
                        .put("file", file.getName())
                        .put("bytes", file.length())
                        .put("complete", true)
                        .put("recovered", true));
            }
            }
        }
        // Written even when nothing was adopted, rewriting the manifest with the same content.
        write(manifest);
    }

    /**
     * Linear scan that compares only the file field.
     */
    private static boolean segmentRegistered(JSONArray array, String name) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && name.equals(item.optString("file"))) return true;
        }
        return false;
    }

    /**
     * Returns false when any entry cannot be removed; deleteTree stops at the first failure, so
     * part of the tree can remain.
     */
    public synchronized boolean delete(String id) {
        return deleteTree(directory(id));
    }

    /** Mark a session as uploaded, then delete its PCM segment files. */
    public synchronized void markUploaded(String id) throws Exception {
        JSONObject manifest = read(id);
        manifest.put("state", "uploaded").put("uploaded_at_ms", System.currentTimeMillis());
        File[] pcm = directory(id).listFiles((d, name) -> name.matches("segment-[0-9]{5}\\.pcm(\\.tmp)?"));
        int purged = 0;
        if (pcm != null) for (File file : pcm) {
            if (file.isFile() && file.delete()) purged++;
        }
        if (purged > 0) manifest.put("pcm_purged_at_ms", System.currentTimeMillis());
        write(manifest);
    }

    /** Delete only sessions marked uploaded at least ageMs ago. */
    public synchronized int cleanupUploadedOlderThan(long ageMs) {
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs == null) return 0;
        int removed = 0;
        // A negative age is treated as zero, so the cutoff is never in the future.
        long cutoff = System.currentTimeMillis() - Math.max(0, ageMs);
        for (File dir : dirs) {
            try {
                JSONObject manifest = read(dir.getName());
                if ("uploaded".equals(manifest.optString("state"))
                        && manifest.optLong("uploaded_at_ms", Long.MAX_VALUE) <= cutoff) {
                    if (deleteTree(dir)) removed++;
                }
            } catch (Exception ignored) {
                // Unknown/corrupt manifests are skipped.
            }
        }
        return removed;
    }

    /**
     * Depth-first: children go before their directory because File.delete cannot remove a
     * non-empty directory; a missing target counts as success.
     */
    private boolean deleteTree(File target) {
        if (!target.exists()) return true;
        File[] children = target.listFiles();
        if (children != null) for (File child : children) if (!deleteTree(child)) return false;
        return target.delete();
    }

    private String safeId(String id) {
        // Accepts only rec_, digits, an underscore and eight lowercase hex characters, the form
        // create produces; null also throws.
        if (id == null || !id.matches("rec_[0-9]+_[0-9a-f]{8}")) {
            throw new IllegalArgumentException("invalid session id");
        }
        return id;
    }
}
