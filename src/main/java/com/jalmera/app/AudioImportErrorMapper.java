package com.jalmera.app;

/** Maps import failures to the error categories the store and the page use. */
final class AudioImportErrorMapper {
    private AudioImportErrorMapper() {
    }

    static String category(Throwable error) {
        return "unknown";
    }

    static boolean retryable(String category) {
        return false;
    }
}
