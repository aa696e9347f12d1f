/*
 * Robolectric tests for import rules that need no running app: how exceptions map to error
 * categories and which categories are retried, which API base URLs are accepted, how share intents
 * reduce to content URIs, and how the store reuses, cleans and deletes tasks. Each test builds its
 * own objects on the Robolectric application context.
 */
package com.jalmera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioImportRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void failuresMapToTheirCategoriesAndOnlyNetworkOnesAreRetried() {
        // Network failures are the connect and timeout exceptions plus messages that begin with
        // network HTTP and a status, here 429 and 503; JSON errors and a missing import token
        // count as invalid responses.
        assertEquals("network", AudioImportErrorMapper.category(new ConnectException("refused")));
        assertEquals("network", AudioImportErrorMapper.category(new SocketTimeoutException("read timed out")));
        assertEquals("network", AudioImportErrorMapper.category(new Exception("network HTTP 429: slow down")));
        assertEquals("network", AudioImportErrorMapper.category(new Exception("network HTTP 503: busy")));
        assertEquals("invalid_response", AudioImportErrorMapper.category(new JSONException("not json")));
        assertEquals("invalid_response", AudioImportErrorMapper.category(new Exception("import token missing")));
        assertEquals("url_blocked", AudioImportErrorMapper.category(new MalformedURLException("no protocol")));
        assertEquals("file_unavailable", AudioImportErrorMapper.category(new FileNotFoundException("gone")));
        assertEquals("file_unavailable", AudioImportErrorMapper.category(new SecurityException("no grant")));
        // A null error and an unexpected runtime exception both fall to unknown.
        assertEquals("unknown", AudioImportErrorMapper.category(null));
        assertEquals("unknown", AudioImportErrorMapper.category(new IllegalStateException("bug")));

        // Only network is retryable; the loop checks every other category the mapper uses, plus
        // the empty string.
        assertTrue(AudioImportErrorMapper.retryable("network"));
        for (String category : new String[]{"request_rejected", "token_expired", "invalid_response",
                "file_unavailable", "url_blocked", "unknown", "transcription_failed", ""}) {
            assertFalse(category, AudioImportErrorMapper.retryable(category));
        }
    }

    @Test
    public void aFileTheStoreCannotStageIsUnavailableNotANetworkFailure() {
        Uri uri = Uri.parse("content://picker/document/empty.m4a");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[0]));
        // Staging an empty stream fails, and that failure must be classed as file_unavailable so
        // it is not retried as a network error.
        Exception error = assertThrows(Exception.class, () -> new AudioImportStore(app).stage(uri, "picker"));
        assertEquals("file_unavailable", AudioImportErrorMapper.category(error));
    }

    @Test
    public void onlyHttpsUrlsOnTheAllowedHostsAreUsed() throws Exception {
        // normalizeBase trims spaces and trailing slashes, falls back to the default host for an
        // empty string, and keeps a path on an allowed subdomain.
        assertEquals("https://api-host.example", AudioImportWorker.normalizeBase(" https://api-host.example// "));
        assertEquals("https://app-host.example", AudioImportWorker.normalizeBase(""));
        assertEquals("https://eu.app-host.example/v2", AudioImportWorker.normalizeBase("https://eu.app-host.example/v2"));
        // Rejected here: plain http, a host that only ends with the allowed name, a host with the
        // allowed name followed by more labels, and an unlisted host; all fail with the same
        // message.
        for (String blocked : new String[]{"http://api-host.example", "https://evilapi-host.example",
                "https://api-host.example.evil.example", "https://upload-gateway.example"}) {
            Exception error = assertThrows(blocked, Exception.class, () -> AudioImportWorker.normalizeBase(blocked));
            assertEquals("import API URL not allowed", error.getMessage());
        }
    }

    @Test
    public void theIntentParserKeepsEachContentUriOnce() {
        Uri a = Uri.parse("content://media/audio/1");
        Uri b = Uri.parse("content://media/audio/2");
        ArrayList<Uri> stream = new ArrayList<>(List.of(a, Uri.parse("file:///sdcard/private.m4a")));
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE);
        multiple.putParcelableArrayListExtra(Intent.EXTRA_STREAM, stream);
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        multiple.setClipData(clip);
        multiple.setData(b);
        // The stream list, clip and data together name a, b and a file URI, with a and b repeated;
        // the result keeps each content URI once in first-seen order, and a null intent gives an
        // empty list.
        assertEquals(List.of(a, b), AudioImportIntentParser.parse(multiple));
        assertEquals(List.of(), AudioImportIntentParser.parse(null));
    }

    @Test
    public void theStoreReusesAnUnfinishedTaskAndTracksItsStateChanges() throws Exception {
        AudioImportStore store = new AudioImportStore(app);
        // Staging while the first task is unfinished returns the same id, even under another file
        // name; once that task is done, staging makes a new task.
        String id = stage(store, "a.m4a");
        assertEquals(id, stage(store, "again.m4a"));

        store.update(id, json -> json.put("state", "done"));
        String next = stage(store, "later.m4a");
        assertNotEquals(id, next);

        // cleanupPayload deletes the staged file and sets local_copy_cleaned in the task JSON.
        assertTrue(store.cleanupPayload(next));
        assertTrue(store.read(next).getBoolean("local_copy_cleaned"));
        assertFalse(new File(store.read(next).getString("path")).exists());
        // A second cleanup finds the payload gone, which still counts as cleaned.
        assertTrue(store.cleanupPayload(next));
        assertFalse(store.read(next).getBoolean("cleanup_failed"));

        // cancelAndDelete removes the first task entirely, leaving only next in the list.
        store.cancelAndDelete(id);
        assertEquals(1, store.list().size());
        assertEquals(next, store.list().get(0).getString("id"));
    }

    private String stage(AudioImportStore store, String name) throws Exception {
        Uri uri = Uri.parse("content://picker/document/" + name);
        // Every staged file holds the same four bytes, so only the name and the task's state
        // differ between calls.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3, 4}));
        return store.stage(uri, "picker").id;
    }
}
