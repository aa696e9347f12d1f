package com.jalmera.app;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's access token kept per import task in the app's private storage until the task ends. */
final class AudioImportCredentialStore {
    private final SharedPreferences preferences;

    AudioImportCredentialStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("audio_import_credentials", Context.MODE_PRIVATE);
    }

    void put(String id, String token) {
        // commit writes synchronously, so the token is stored before put returns.
        preferences.edit().putString(id, token).commit();
    }

    String get(String id) {
        // An unknown id gives an empty string, not null.
        return preferences.getString(id, "");
    }

    void delete(String id) {
        preferences.edit().remove(id).commit();
    }
}
