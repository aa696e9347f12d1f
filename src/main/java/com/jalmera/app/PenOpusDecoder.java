package com.jalmera.app;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

/** Decodes the pen's live Opus packets to 16 kHz mono PCM16. */
final class PenOpusDecoder {
    interface Callback {
        void onPcm(byte[] pcm, int sampleRate);
    }

    static final int SAMPLE_RATE = 16000;
    // The longest Opus packet lasts 120 ms.
    private static final int MAX_SAMPLES = SAMPLE_RATE * 120 / 1000;

    private final Callback callback;
    private final short[] samples = new short[MAX_SAMPLES];
    private OpusDecoder decoder;

    PenOpusDecoder(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns false if the decoder cannot be made; feed then drops every packet.
     */
    synchronized boolean start() {
        try {
            decoder = new OpusDecoder(SAMPLE_RATE, 1);
            return true;
        } catch (OpusException e) {
            return false;
        }
    }

    /** Decodes one packet and hands its PCM (little-endian) to the callback; a bad packet is dropped. */
    void feed(byte[] packet) {
        byte[] pcm;
        synchronized (this) {
            // Packets before start or after release are dropped.
            if (decoder == null || packet == null || packet.length == 0) return;
            int count;
            try {
                count = decoder.decode(packet, 0, packet.length, samples, 0, MAX_SAMPLES, false);
            } catch (OpusException | RuntimeException e) {
                return;
            }
            // Each sample becomes two bytes, low byte first.
            pcm = new byte[count * 2];
            for (int i = 0; i < count; i++) {
                pcm[2 * i] = (byte) samples[i];
                pcm[2 * i + 1] = (byte) (samples[i] >> 8);
            }
        }
        // Called outside the lock with a fresh array, so the next feed may reuse the shared
        // samples buffer.
        if (pcm.length > 0) callback.onPcm(pcm, SAMPLE_RATE);
    }

    synchronized void release() {
        decoder = null;
    }
}
