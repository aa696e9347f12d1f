/*
 * Converts a finished WAV recording into an AAC track inside an MPEG-4 file using the platform's
 * MediaCodec encoder and MediaMuxer. encode skips the WAV header, feeds the raw PCM to the
 * encoder, and passes each encoded buffer to the muxer. The muxer starts only after the encoder
 * reports its output format. Any failure is caught, the partial output is deleted, and null is
 * returned. The static lastResult holds a short text describing the most recent outcome.
 */
package com.jalmera.app;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

/** Compresses the finished WAV to AAC in an MPEG-4 file. */
final class AacFinalizer {
    /**
     * Log tag used for the warning written when encoding fails.
     */
    private static final String TAG = "JalmeRa.Aac";
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * Target encoder bit rate in bits per second.
     */
    private static final int BIT_RATE = 64_000;
    /**
     * How long each dequeue of an input or output buffer may block, in microseconds, before the
     * loop moves on.
     */
    private static final long TIMEOUT_US = 10_000;
    /**
     * Diagnostic text from the latest encode: "empty_input", "ok <bytes>B in <ms>ms" or "failed:
     * <error>". It is volatile so another thread reads the latest value.
     */
    static volatile String lastResult = "";

    private AacFinalizer() {
    }

    /**
     * Encodes the WAV's PCM (after its 44-byte header) through the platform's AAC encoder into
     * m4aOut. Returns m4aOut, or null (with m4aOut removed) so the caller keeps the WAV.
     */
    static File encode(File wav, File m4aOut, int sampleRate, int channels) {
        long t0 = System.currentTimeMillis();
        MediaCodec codec = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try (FileInputStream in = new FileInputStream(wav)) {
            // The PCM length is the file length minus the fixed header; a header-only or shorter
            // file gives zero or less and is rejected below.
            long pcmBytes = wav.length() - WavFinalizer.HEADER_BYTES;
            if (pcmBytes <= 0 || in.skip(WavFinalizer.HEADER_BYTES) != WavFinalizer.HEADER_BYTES) {
                lastResult = "empty_input";
                return null;
            }
            MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            // Caps each input buffer at 16 KiB, the same size as the chunk array below.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(m4aOut.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int track = -1;
            // Treats every sample as 2 bytes, so a stereo frame is 4 bytes; a channel count of 0
            // or less still gives 2, which avoids dividing by zero.
            int frameBytes = Math.max(1, channels) * 2;
            long readBytes = 0;
            boolean inputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] chunk = new byte[16 * 1024];
            while (true) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer input = codec.getInputBuffer(inIndex);
                        input.clear();
                        // Whole frames only, so every buffer starts on a sample boundary.
                        int want = Math.min(chunk.length, input.remaining()) / frameBytes * frameBytes;
                        int read = in.read(chunk, 0, want);
                        // The timestamp comes from whole frames read so far. Example: 88200 bytes
                        // of stereo at 44100 Hz is 22050 frames, so 500000 µs.
                        long ptsUs = readBytes / frameBytes * 1_000_000L / sampleRate;
                        if (read <= 0) {
                            // At the end of the PCM, an empty buffer flagged END_OF_STREAM makes
                            // the encoder flush and later mark its last output with the same flag.
                            codec.queueInputBuffer(inIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            input.put(chunk, 0, read);
                            codec.queueInputBuffer(inIndex, 0, read, ptsUs, 0);
                            readBytes += read;
                        }
                    }
                }
                // Output is polled on every pass, even while input is still being queued, so the
                // encoder never stalls on full output buffers.
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // The track can only be added before the muxer starts, and samples can only be
                // written after it starts, so this event must come first and only once.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxerStarted) throw new IllegalStateException("output format changed twice");
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (outIndex >= 0) {
                    ByteBuffer output = codec.getOutputBuffer(outIndex);
                    // Codec-config buffers are not written as samples; the muxer takes that data
                    // from the output format given to addTrack.
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (!config && info.size > 0 && muxerStarted) {
                        // Narrows the buffer to exactly the encoded bytes that the BufferInfo
                        // describes.
                        output.position(info.offset).limit(info.offset + info.size);
                        muxer.writeSampleData(track, output, info);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    // The loop ends only when the encoder hands back its END_OF_STREAM buffer, so
                    // every encoded sample has been written by then.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            // If the encoder gave no output format, no track exists and the file has no audio.
            if (!muxerStarted) throw new IllegalStateException("encoder gave no output format");
            muxer.stop();
            // Cleared and nulled right after stop and release so the catch block does not stop or
            // release the muxer a second time if a later check throws.
            muxerStarted = false;
            muxer.release();
            muxer = null;
            // A zero-length file after stop is treated as a failure, so the caller keeps the WAV.
            if (m4aOut.length() <= 0) throw new IllegalStateException("empty output");
            lastResult = "ok " + m4aOut.length() + "B in " + (System.currentTimeMillis() - t0) + "ms";
            return m4aOut;
        } catch (Throwable error) {
            Log.w(TAG, "AAC encode failed, keeping WAV", error);
            lastResult = "failed: " + error;
            if (muxer != null) {
                try { if (muxerStarted) muxer.stop(); } catch (Throwable ignored) {}
                try { muxer.release(); } catch (Throwable ignored) {}
            }
            // Removes whatever partial file the muxer created, so a failed m4a is never left
            // behind.
            m4aOut.delete();
            return null;
        } finally {
            // The encoder is stopped and released on both the success path and the failure path;
            // each step has its own try so one error does not skip the other.
            if (codec != null) {
                try { codec.stop(); } catch (Throwable ignored) {}
                try { codec.release(); } catch (Throwable ignored) {}
            }
        }
    }
}
