package com.jalmera.app;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;

import org.json.JSONException;

/** Maps import failures to the error categories the store and the page use. */
final class AudioImportErrorMapper {
    private AudioImportErrorMapper() {
    }

    /**
     * The worker raises its rejections (token_expired, request_rejected, invalid_response,
     * file_unavailable, url_blocked) itself; this maps the rest: a body that is not JSON, a bad
     * URL, a local file that cannot be read or staged, and network failures, among them the
     * worker's "network HTTP" errors for 408, 429 and 5xx answers.
     */
    static String category(Throwable error) {
        if (error == null) return "unknown";
        // String.valueOf turns a null message into "null", so the checks below never see null.
        String message = String.valueOf(error.getMessage());
        if (error instanceof JSONException || "import token missing".equals(message)) return "invalid_response";
        if (error instanceof MalformedURLException || error instanceof URISyntaxException
                || error.getCause() instanceof URISyntaxException) return "url_blocked";
        if (error instanceof FileNotFoundException || error instanceof SecurityException
                || thrownBy(error, AudioImportStore.class)) return "file_unavailable";
        if (error instanceof IOException || message.startsWith("network ")) return "network";
        return "unknown";
    }

    /** Only network failures are worth another attempt; the rest fail the same way again. */
    static boolean retryable(String category) {
        return "network".equals(category);
    }

    /**
     * Looks only at the top stack frame: true only when type itself threw the error, not when it
     * merely called the thrower.
     */
    private static boolean thrownBy(Throwable error, Class<?> type) {
        StackTraceElement[] trace = error.getStackTrace();
        return trace.length > 0 && trace[0].getClassName().equals(type.getName());
    }
}
