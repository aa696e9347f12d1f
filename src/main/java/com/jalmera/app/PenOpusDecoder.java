package com.jalmera.app;

/** Decodes the pen's live Opus packets to 16 kHz mono PCM16. */
final class PenOpusDecoder {
    interface Callback {
        void onPcm(byte[] pcm, int sampleRate);
    }

    private final Callback callback;

    PenOpusDecoder(Callback callback) {
        this.callback = callback;
    }

    boolean start() {
        return false;
    }

    void feed(byte[] packet) {
    }

    void release() {
    }
}
