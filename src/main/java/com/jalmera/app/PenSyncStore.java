/*
 * Stores one paired-pen JSON record and one sync ledger JSON file per device key, all under a
 * "pen-sync-v1" folder in the app's files directory. A ledger maps each device file name to its
 * discovery time, size and duration, plus an import id once synced. Keys come from deviceKey or
 * resolveKey, and ledgerFile accepts only that key shape. Each instance method reads the whole
 * file, edits the JSON in memory and writes it back through AtomicFile, and synchronization stops
 * these sequences interleaving within one instance. Missing, oversized, unparsable or other-schema
 * files read as empty, and most writers swallow errors.
 */
package com.jalmera.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Persists the pen pairing record and each device's sync ledger,
 * keyed by device.
 */
public final class PenSyncStore {
    /**
     * Written into every record as schema_version; on read, a record with any other version is
     * treated as empty.
     */
    private static final int SCHEMA = 1;
    /**
     * Cap of 512 KiB on both sides: a larger file reads as empty, and a larger encoded record
     * makes the write throw IOException before the file is touched.
     */
    private static final int MAX_BYTES = 512 * 1024;
    /**
     * A reference is "pen:" plus 24 hex digits, 28 characters in all.
     */
    private static final int CLIENT_REF_MAX = 96;

    private final File root;

    public PenSyncStore(Context context) {
        root = new File(context.getApplicationContext().getFilesDir(), "pen-sync-v1");
        if (!root.isDirectory()) root.mkdirs();
    }

    /**
     * Strips colons and lowercases, then needs 6 to 32 hex digits; e.g. "AA:BB:CC:DD:EE:FF" gives
     * "aabbccddeeff". Null or any other shape gives the sentinel "unknown", which callers compare
     * against.
     */
    public static String deviceKey(String address) {
        if (address == null) return "unknown";
        String value = address.replace(":", "").toLowerCase(Locale.ROOT);
        return value.matches("[0-9a-f]{6,32}") ? value : "unknown";
    }

    /**
     * Returns the first of the three candidates that normalizes to a real key, else
     * deviceKey(tertiary), which may be "unknown".
     */
    public static String resolveKey(String primary, String secondary, String tertiary) {
        String first = deviceKey(primary);
        if (!"unknown".equals(first)) return first;
        String second = deviceKey(secondary);
        if (!"unknown".equals(second)) return second;
        return deviceKey(tertiary);
    }

    /**
     * Prefer whichever of the scanned addresses belongs to the persisted
     * device; fall back to the first seen.
     */
    public static String preferredAddress(String persisted, List<String> seen) {
        if (seen == null || seen.isEmpty()) return null;
        // Matching uses normalized keys, so "aa:bb:cc:dd:ee:ff" persisted matches
        // "AA:BB:CC:DD:EE:FF" scanned. An unusable persisted address skips the search.
        String key = deviceKey(persisted);
        if (!"unknown".equals(key)) {
            for (String address : seen) {
                if (key.equals(deviceKey(address))) return address;
            }
        }
        return seen.get(0);
    }

    public static String clientRef(String name, long size) {
        // The same name and size always produce the same reference; e.g. any name with size 0
        // hashes "name|0".
        String digest = sha1Hex((name == null ? "" : name) + "|" + size);
        // Keeps the first 24 hex digits (96 bits) of the SHA-1 digest.
        String ref = "pen:" + digest.substring(0, 24);
        return ref.length() > CLIENT_REF_MAX ? ref.substring(0, CLIENT_REF_MAX) : ref;
    }

    private static String sha1Hex(String input) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            // Two lowercase hex digits per byte, high nibble first, so the 20-byte digest becomes
            // 40 characters.
            StringBuilder out = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                out.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-1 unavailable", e);
        }
    }

    /** Record the current device file set; return newly discovered count. */
    public synchronized int noteSeen(String key, Iterable<PenProtocol.Entry> entries) {
        // New names get a discovery time and count as fresh. Known names only have size and
        // duration refreshed, so their discovery time and import id survive.
        JSONObject ledger = read(key);
        JSONObject items = ledger.optJSONObject("items");
        if (items == null) items = new JSONObject();
        // One timestamp is shared by every entry found in this call.
        long now = System.currentTimeMillis();
        int fresh = 0;
        try {
            for (PenProtocol.Entry entry : entries) {
                JSONObject item = items.optJSONObject(entry.name);
                if (item == null) {
                    item = new JSONObject()
                            .put("discovered_at_ms", now)
                            .put("size_bytes", entry.size)
                            .put("duration_ms", entry.durationMs);
                    items.put(entry.name, item);
                    fresh++;
                } else {
                    item.put("size_bytes", entry.size).put("duration_ms", entry.durationMs);
                }
            }
            ledger.put("items", items);
            // A single write after the loop, so a failure stores none of this call's changes.
            write(key, ledger);
        } catch (Exception ignored) {
            // Nothing was stored, so no entry counts as newly discovered.
            fresh = 0;
        }
        return fresh;
    }

    public synchronized long discoveredAt(String key, String name) {
        JSONObject items = read(key).optJSONObject("items");
        JSONObject item = items == null ? null : items.optJSONObject(name);
        // 0 when the name is absent or the ledger is missing or unreadable.
        return item == null ? 0L : item.optLong("discovered_at_ms", 0L);
    }

    public synchronized boolean isSynced(String key, String name) {
        JSONObject items = read(key).optJSONObject("items");
        JSONObject item = items == null ? null : items.optJSONObject(name);
        // Synced means a non-empty import_id; optString gives "" when the field is absent.
        return item != null && !item.optString("import_id").isEmpty();
    }

    public synchronized void markSynced(String key, String name, String importId) {
        // An empty kind leaves any stored pen_kind unchanged.
        markSynced(key, name, importId, "");
    }

    /** Also records the pen kind on the entry when one is given. */
    public synchronized void markSynced(String key, String name, String importId, String kind) {
        try {
            JSONObject ledger = read(key);
            JSONObject items = ledger.optJSONObject("items");
            if (items == null) items = new JSONObject();
            JSONObject item = items.optJSONObject(name);
            // A name never passed through noteSeen gets a discovery time now but no size or
            // duration.
            if (item == null) {
                item = new JSONObject().put("discovered_at_ms", System.currentTimeMillis());
            }
            if (kind != null && !kind.isEmpty()) {
                item.put("pen_kind", kind);
            }
            // Marking again overwrites import_id and synced_at_ms. Errors are swallowed, so
            // callers cannot tell whether this was persisted.
            item.put("import_id", importId).put("synced_at_ms", System.currentTimeMillis());
            items.put(name, item);
            ledger.put("items", items);
            write(key, ledger);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a freshly parsed copy; changes to it never reach the file.
     */
    public synchronized JSONObject snapshot(String key) {
        JSONObject items = read(key).optJSONObject("items");
        return items == null ? new JSONObject() : items;
    }

    /**
     * Drop never-synced ledger entries that are absent from the pen.
     * Entries that were already synced are kept.
     */
    public synchronized void prune(String key, Set<String> present) {
        try {
            JSONObject ledger = read(key);
            JSONObject items = ledger.optJSONObject("items");
            if (items == null) return;
            // Names are collected first and removed after the loop, so the map is not changed
            // while its key iterator is live.
            List<String> gone = new ArrayList<>();
            for (Iterator<String> it = items.keys(); it.hasNext(); ) {
                String name = it.next();
                // A null present set throws inside the try and the prune is silently skipped.
                // Values that are not JSON objects are kept.
                if (!present.contains(name) && items.optJSONObject(name) != null
                        && items.optJSONObject(name).optString("import_id").isEmpty()) {
                    gone.add(name);
                }
            }
            for (String name : gone) items.remove(name);
            ledger.put("items", items);
            write(key, ledger);
        } catch (Exception ignored) {
        }
    }

    // Records the paired pen and its last connection time.
    public synchronized void notePaired(String address, String name) {
        // Also guarantees address is non-null for the equals call below.
        if ("unknown".equals(deviceKey(address))) return;
        try {
            JSONObject paired = readPaired();
            long now = System.currentTimeMillis();
            // Compares raw strings: any different address, even one differing only in case, starts
            // a new record and drops the old name and first pairing time.
            if (!address.equals(paired.optString("address"))) {
                paired = new JSONObject().put("first_paired_at_ms", now);
            } else if (paired.optLong("first_paired_at_ms", 0L) <= 0L) {
                paired.put("first_paired_at_ms", now);
            }
            paired.put("address", address);
            if (name != null && !name.isEmpty()) paired.put("name", name);
            paired.put("last_connected_at_ms", now);
            writePaired(paired);
        } catch (Exception ignored) {
        }
    }

    public synchronized JSONObject paired() {
        return readPaired();
    }

    /** The paired pen address, or "" when no pen is paired. */
    public synchronized String pairedAddress() {
        return readPaired().optString("address", "");
    }

    public synchronized void rename(String name) {
        // Does nothing when no pen is paired. A null name clears the name to "", and other names
        // are trimmed.
        JSONObject paired = paired();
        if (paired.optString("address", "").isEmpty()) return;
        try {
            paired.put("name", name == null ? "" : name.trim());
            writePaired(paired);
        } catch (Exception ignored) {
        }
    }

    public synchronized void forget() {
        File file = pairedFile();
        // Also deletes AtomicFile's ".bak" backup, otherwise openRead would restore the forgotten
        // record from it. A file that cannot be deleted now is queued for deletion at exit.
        if (file.isFile() && !file.delete()) file.deleteOnExit();
        File backup = new File(file.getPath() + ".bak");
        if (backup.isFile() && !backup.delete()) backup.deleteOnExit();
    }

    private JSONObject readPaired() {
        File file = pairedFile();
        if (!file.isFile() || file.length() <= 0L || file.length() > MAX_BYTES) {
            return new JSONObject();
        }
        // AtomicFile restores the backup an interrupted write left in place of a partial file.
        try (FileInputStream input = new AtomicFile(file).openRead()) {
            // The buffer is sized from the length checked above; the loop stops at end of stream,
            // and only the bytes actually read are decoded.
            byte[] data = new byte[(int) file.length()];
            int total = 0;
            while (total < data.length) {
                int read = input.read(data, total, data.length - total);
                if (read < 0) break;
                total += read;
            }
            JSONObject paired = new JSONObject(new String(data, 0, total, StandardCharsets.UTF_8));
            return paired.optInt("schema_version", -1) == SCHEMA ? paired : new JSONObject();
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    /**
     * Stamps the schema version on the caller's object, then checks the size before any file is
     * opened.
     */
    private void writePaired(JSONObject paired) throws Exception {
        paired.put("schema_version", SCHEMA);
        byte[] data = paired.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_BYTES) throw new IOException("pen paired record too large");
        AtomicFile atomic = new AtomicFile(pairedFile());
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(data);
            output.flush();
            // Syncing before finishWrite makes the data durable before AtomicFile commits it. On
            // error, failWrite discards the partial write so the previous content remains, and the
            // error is rethrown to the caller.
            output.getFD().sync();
            atomic.finishWrite(output);
        } catch (Exception error) {
            if (output != null) atomic.failWrite(output);
            throw error;
        }
    }

    private File pairedFile() {
        return new File(root, "paired.json");
    }

    /**
     * Same read path as readPaired, but the fallback is an empty ledger that already has an
     * "items" object.
     */
    private JSONObject read(String key) {
        File file = ledgerFile(key);
        if (!file.isFile() || file.length() <= 0L || file.length() > MAX_BYTES) {
            return emptyLedger();
        }
        try (FileInputStream input = new AtomicFile(file).openRead()) {
            byte[] data = new byte[(int) file.length()];
            int total = 0;
            while (total < data.length) {
                int read = input.read(data, total, data.length - total);
                if (read < 0) break;
                total += read;
            }
            JSONObject ledger = new JSONObject(new String(data, 0, total, StandardCharsets.UTF_8));
            return ledger.optInt("schema_version", -1) == SCHEMA ? ledger : emptyLedger();
        } catch (Exception error) {
            return emptyLedger();
        }
    }

    private void write(String key, JSONObject ledger) throws Exception {
        ledger.put("schema_version", SCHEMA);
        byte[] data = ledger.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_BYTES) throw new IOException("pen ledger too large");
        // Same atomic write sequence as writePaired, aimed at the ledger file for this key.
        AtomicFile atomic = new AtomicFile(ledgerFile(key));
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(data);
            output.flush();
            output.getFD().sync();
            atomic.finishWrite(output);
        } catch (Exception error) {
            if (output != null) atomic.failWrite(output);
            throw error;
        }
    }

    private JSONObject emptyLedger() {
        try {
            // JSONObject.put declares a checked JSONException, hence the catch with a bare object
            // as fallback.
            return new JSONObject().put("schema_version", SCHEMA).put("items", new JSONObject());
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    private File ledgerFile(String key) {
        // Any key outside 1 to 32 lowercase letters or digits falls back to "unknown.json", so
        // malformed keys share one ledger and no key can carry a path separator.
        String safe = key == null || !key.matches("[0-9a-z]{1,32}") ? "unknown" : key;
        return new File(root, safe + ".json");
    }
}
