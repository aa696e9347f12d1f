package stubs.update;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.robolectric.RuntimeEnvironment;

import stubs.backend.UpdateApi;
import stubs.host.AppHost;

/**
 * Host side of app updates. Args update.versionCode=N update.apk=PATH [update.versionName=NAME]
 * [update.sha256=HEX] make the backend stand-in serve that build (UpdateApi). The host action
 * {"host":"startedActivities"} prints each activity the app has started since, as the system
 * sees it; for a content URI (the installer's APK) it also asks the URI's provider for the file's
 * name and size, and prints the SHA-256 of that file in the app's cache.
 */
public final class UpdateHost {
    private UpdateHost() {
    }

    public static void install() {
        AppHost.beforeStart.add(() -> {
            String code = AppHost.args.get("update.versionCode");
            if (code == null) return;
            try {
                UpdateApi.serve(Integer.parseInt(code), AppHost.args.getOrDefault("update.versionName", code),
                        Path.of(AppHost.args.get("update.apk")), AppHost.args.get("update.sha256"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        AppHost.actions.put("startedActivities", line -> {
            Intent intent;
            // Each call removes the activity it returns, so a later startedActivities action
            // prints only activities started after this one.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                String read = "";
                if ("content".equals(intent.getScheme())) {
                    // The FileProvider's own answer for the URI: the file's name and size.
                    try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                            .query(intent.getData(), null, null, null, null)) {
                        cursor.moveToFirst();
                        String name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
                        StringBuilder hex = new StringBuilder();
                        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
                            hex.append(String.format("%02x", b));
                        }
                        read = " -> " + name + " " + cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE))
                                + " bytes, cache file sha256=" + hex;
                    } catch (Exception e) {
                        read = " -> not resolved: " + e;
                    }
                }
                System.out.println("STARTED_ACTIVITY " + intent.getAction() + " " + intent.getDataString()
                        + " type=" + intent.getType() + " flags=0x" + Integer.toHexString(intent.getFlags()) + read);
            }
        });
    }
}
