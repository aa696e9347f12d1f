/*
 * Makes the app's document requests and incoming shares work against local files in a Robolectric
 * run. install queues a start hook that registers the Files provider, reports an online Wi-Fi
 * network and watches activity creation. For the newest created activity, answerPicker polls its
 * started-for-result intents on the main looper every 20 ms and answers open-document and
 * get-content requests with the files in the pick argument. Each content URI the resolver reads
 * must come from uri(), which registers that URI's stream supplier. The share and ids host actions
 * use the same current activity and shared AppHost maps, and share throws when no activity is
 * current.
 */
package stubs.imports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.backend.ImportApi;
import stubs.host.AppHost;

/**
 * Stand-in for the device's document picker and for other apps sharing files, for the start
 * command. A small content provider (authority stubs.documents) serves local files by path. Each
 * ACTION_OPEN_DOCUMENT / ACTION_GET_CONTENT the app starts for a result is answered with the files
 * of the command line's pick=a.m4a,b.mp3 (cancelled without it). The host action
 * {"host":"share","files":["c.m4a"]} shares files into the app (SEND or SEND_MULTIPLE delivered
 * to the running MainActivity, as a singleTask activity gets it). Also registers the import API
 * with the backend stand-in.
 */
public final class DocumentPicker {
    public static final String AUTHORITY = "stubs.documents";
    private static Activity current;

    private DocumentPicker() {
    }

    public static void install() {
        ImportApi.install();
        AppHost.beforeStart.add(() -> {
            Robolectric.setupContentProvider(Files.class, AUTHORITY);
            Application app = RuntimeEnvironment.getApplication();
            // The device is online on a validated Wi-Fi network, as the import worker's network
            // constraint needs.
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity activity, Bundle state) {
                    current = activity;
                    answerPicker(activity, new Handler(Looper.getMainLooper()));
                }
                @Override public void onActivityStarted(Activity activity) { }
                @Override public void onActivityResumed(Activity activity) { }
                @Override public void onActivityPaused(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                @Override public void onActivityDestroyed(Activity activity) {
                    if (current == activity) current = null;
                }
            });
        });
        AppHost.actions.put("share", DocumentPicker::share);
        AppHost.actions.put("ids", DocumentPicker::ids);
    }

    /**
     * The content URI under which the provider serves a local file. Its bytes are handed to the
     * resolver as a stream supplier: Robolectric's ParcelFileDescriptor needs java.io opened to
     * reflection, which this JVM does not allow.
     */
    public static Uri uri(File file) {
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document")
                .appendPath(file.getAbsolutePath()).build();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        });
        return uri;
    }

    /** Checks the activity's started-for-result intents as the looper runs, and answers pickers. */
    private static void answerPicker(Activity activity, Handler handler) {
        if (current != activity) return;
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
        if (started != null) {
            String action = started.intent.getAction();
            if (Intent.ACTION_OPEN_DOCUMENT.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
                shadow.getNextStartedActivityForResult();
                List<Uri> uris = new ArrayList<>();
                String pick = AppHost.args.getOrDefault("pick", "");
                for (String path : pick.split(",")) {
                    if (!path.isBlank()) uris.add(uri(new File(path.trim())));
                }
                System.out.println("PICKER answers with " + uris);
                if (uris.isEmpty()) {
                    shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
                } else {
                    Intent result = new Intent().setData(uris.get(0));
                    // No user choice is made here, unlike the system picker: every request gets
                    // the same pick list, and only a request that sets EXTRA_ALLOW_MULTIPLE
                    // receives more than its first file.
                    if (started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                        ClipData clip = ClipData.newRawUri("", uris.get(0));
                        for (Uri uri : uris.subList(1, uris.size())) clip.addItem(new ClipData.Item(uri));
                        result.setClipData(clip);
                    }
                    result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shadow.receiveResult(started.intent, Activity.RESULT_OK, result);
                }
            }
        }
        handler.postDelayed(() -> answerPicker(activity, handler), 20);
    }

    /**
     * {"host":"ids","from":"AudioImport.pickFiles","as":"picked"} keeps the ids of the items of
     * that method's latest answer as the argument ${picked} (a JSON array; with "index":N, that
     * one id as a JSON string), as the page takes them from the answer.
     */
    private static void ids(JSONObject line) {
        JSONObject data = AppHost.results.get(line.optString("from"));
        JSONArray items = data == null ? null : data.optJSONArray("items");
        JSONArray ids = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) ids.put(items.optJSONObject(i).optString("id"));
        String value = line.has("index") ? JSONObject.quote(ids.optString(line.optInt("index"))) : ids.toString();
        AppHost.args.put(line.optString("as"), value);
        System.out.println("IDS " + line.optString("as") + " = " + value);
    }

    private static void share(JSONObject line) {
        JSONArray files = line.optJSONArray("files");
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; files != null && i < files.length(); i++) uris.add(uri(new File(files.optString(i))));
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        if (current == null) throw new IllegalStateException("the app is not running");
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(current, intent);
    }

    /** Serves local files: content://stubs.documents/document/PATH. */
    public static final class Files extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        private static File file(Uri uri) throws FileNotFoundException {
            List<String> segments = uri.getPathSegments();
            if (segments.size() != 2 || !"document".equals(segments.get(0))) throw new FileNotFoundException(uri.toString());
            File file = new File(segments.get(1));
            if (!file.isFile()) throw new FileNotFoundException(file.getPath());
            return file;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file;
            try {
                file = file(uri);
            } catch (FileNotFoundException e) {
                return null;
            }
            String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
                if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment().toLowerCase(Locale.ROOT);
            String ext = name.substring(name.lastIndexOf('.') + 1);
            switch (ext) {
                case "mp3": return "audio/mpeg";
                case "m4a": case "aac": return "audio/mp4";
                case "wav": return "audio/wav";
                case "ogg": case "opus": return "audio/ogg";
                case "flac": return "audio/flac";
                default: return "application/octet-stream";
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
