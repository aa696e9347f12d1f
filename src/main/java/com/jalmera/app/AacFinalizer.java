package com.jalmera.app;

import java.io.File;

/** Compresses the finished WAV to AAC in an MPEG-4 file. */
final class AacFinalizer {
    static volatile String lastResult = "";

    private AacFinalizer() {
    }

    static File encode(File wav, File m4aOut, int sampleRate, int channels) {
        lastResult = "unavailable";
        return null;
    }
}
