/*
 * Gathers the content URIs carried by a share or pick intent, from its stream extra, clip data and
 * data field, in that order and without duplicates.
 */
package com.jalmera.app;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The content URIs in a shared or picked intent. */
final class AudioImportIntentParser {
    private AudioImportIntentParser() {
    }

    /** EXTRA_STREAM (one URI or a list), then ClipData, then data; content URIs only, each once. */
    static List<Uri> parse(Intent intent) {
        // LinkedHashSet keeps first-seen order and drops a URI that appears in more than one
        // place.
        Set<Uri> uris = new LinkedHashSet<>();
        // A null intent gives an empty, modifiable list rather than null.
        if (intent == null) return new ArrayList<>();
        Bundle extras = intent.getExtras();
        // EXTRA_STREAM is read as a plain Object because a single share carries one Uri and a
        // multiple share carries a list.
        Object stream = extras == null ? null : extras.get(Intent.EXTRA_STREAM);
        if (stream instanceof Uri) {
            add(uris, (Uri) stream);
        } else if (stream instanceof List) {
            for (Object item : (List<?>) stream) {
                if (item instanceof Uri) add(uris, (Uri) item);
            }
        }
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) add(uris, clip.getItemAt(i).getUri());
        }
        add(uris, intent.getData());
        return new ArrayList<>(uris);
    }

    private static void add(Set<Uri> uris, Uri uri) {
        // Nulls and any scheme other than content, such as file, are dropped.
        if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) uris.add(uri);
    }
}
