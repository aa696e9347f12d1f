package com.jalmera.app;

import java.io.File;
import java.io.IOException;

/** Wraps the pen's raw Opus recording as an Ogg Opus file. */
final class PenOggOpus {
    private PenOggOpus() {
    }

    record Result(long durationMs) {
    }

    static Result packageFile(File raw, File ogg) throws IOException {
        throw new IOException("not available");
    }
}
