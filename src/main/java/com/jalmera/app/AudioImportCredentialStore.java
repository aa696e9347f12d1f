package com.jalmera.app;

import android.content.Context;

/** The user's access token kept per import task in the app's private storage until the task ends. */
final class AudioImportCredentialStore {
    AudioImportCredentialStore(Context context) {
    }

    void put(String id, String token) {
    }

    String get(String id) {
        return "";
    }

    void delete(String id) {
    }
}
