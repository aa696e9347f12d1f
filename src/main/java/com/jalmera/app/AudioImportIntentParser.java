package com.jalmera.app;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** The content URIs in a shared or picked intent. */
final class AudioImportIntentParser {
    private AudioImportIntentParser() {
    }

    static List<Uri> parse(Intent intent) {
        return new ArrayList<>();
    }
}
