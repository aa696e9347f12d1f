/*
 * Concatenates raw PCM segments behind a canonical RIFF/WAVE header and, for 16-bit input, gathers
 * level statistics along the way. finalizeSegments sums segment lengths first, because the header
 * carries the data size and is written before the audio; it then streams each segment through one
 * buffer, syncs, and moves the result into place. Timing and metrics of the latest successful
 * merge are published in static volatile fields for callers to read afterwards.
 */
package com.jalmera.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Builds a WAV container from raw-PCM segments. Segments are written to a
 * temporary file that is then renamed into place, so a crash while merging
 * does not leave a truncated file at the final path.
 */
public final class WavFinalizer {
    /**
     * Size writeHeader emits: 12 bytes of RIFF/WAVE, 24 bytes of fmt chunk and 8 bytes of data
     * chunk header.
     */
    public static final int HEADER_BYTES = 44;

    /**
     * Running statistics over 16-bit samples; sumSquared is a double so it does not wrap over long
     * recordings.
     */
    static final class Metrics {
        int peakAbs;
        long zeroSamples;
        long clippedSamples;
        long totalSamples;
        double sumSquared;
    }

    private WavFinalizer() {}

    public static long finalizeSegments(
            List<File> segments,
            File output,
            int sampleRate,
            int channels,
            int bitsPerSample) throws IOException {
        long t0 = System.currentTimeMillis();
        long dataBytes = 0;
        for (File segment : segments) {
            if (!segment.isFile()) throw new IOException("missing segment: " + segment);
            dataBytes += segment.length();
        }
        // The RIFF chunk size is dataBytes + 36 and must fit in an unsigned
        // 32-bit field.
        if (dataBytes > 0xFFFFFFFFL - 36L) {
            throw new IOException("WAV exceeds RIFF size limit");
        }
        // Odd totals cannot hold whole 16-bit samples; the check applies whatever bitsPerSample
        // is.
        if ((dataBytes & 1L) != 0L) {
            throw new IOException("unaligned PCM byte count: " + dataBytes);
        }
        File parent = output.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create output directory: " + parent);
        }
        // The temp sits beside the output so the final rename stays within one directory.
        File temp = new File(output.getAbsolutePath() + ".tmp");
        byte[] buffer = new byte[32 * 1024];
        // Statistics are gathered only for 16-bit input; other depths publish null metrics.
        Metrics metrics = bitsPerSample == 16 ? new Metrics() : null;
        // Holds the low byte of a sample split across a read boundary, or -1 when none; it
        // persists across segments, so an odd-length segment followed by another still pairs bytes
        // correctly.
        int carry = -1;
        try (FileOutputStream out = new FileOutputStream(temp, false)) {
            writeHeader(out, dataBytes, sampleRate, channels, bitsPerSample);
            for (File segment : segments) {
                try (FileInputStream in = new FileInputStream(segment)) {
                    int read;
                    while ((read = in.read(buffer)) >= 0) {
                        if (read > 0) out.write(buffer, 0, read);
                        if (metrics == null || read <= 0) continue;
                        int index = 0;
                        // A sample split across reads: its low byte was carried over.
                        if (carry >= 0) {
                            // The carried byte is the low half and buffer[0] the high half; the
                            // short cast restores the sign, e.g. carry 0x34 with 0xFF gives
                            // 0xFF34, which is -204.
                            accumulate(metrics, (short) ((buffer[0] << 8) | (carry & 0xFF)));
                            carry = -1;
                            index = 1;
                        }
                        // Little-endian pairs; masking the low byte stops its sign extension from
                        // overwriting the high byte.
                        for (; index + 1 < read; index += 2) {
                            accumulate(metrics, (short) ((buffer[index + 1] << 8) | (buffer[index] & 0xFF)));
                        }
                        // One leftover byte means the read ended inside a sample.
                        if (index < read) carry = buffer[index] & 0xFF;
                    }
                }
            }
            out.flush();
            out.getFD().sync();
        } catch (IOException error) {
            // On any I/O failure the partial temp is removed, and the existing output has not been
            // touched yet.
            temp.delete();
            throw error;
        }
        // The old output is deleted first because File.renameTo is not guaranteed to replace an
        // existing target.
        if (output.exists() && !output.delete()) {
            temp.delete();
            throw new IOException("cannot replace WAV: " + output);
        }
        if (!temp.renameTo(output)) {
            temp.delete();
            throw new IOException("cannot commit WAV: " + output);
        }
        // Set only after a successful commit, so a failed merge leaves the previous values in
        // place.
        lastMergeMs = System.currentTimeMillis() - t0;
        lastMetrics = metrics;
        // Header plus data bytes, e.g. 44 plus 32000 gives 32044.
        return output.length();
    }

    private static void accumulate(Metrics metrics, short sample) {
        // Math.abs of Short.MIN_VALUE as an int is 32768; clamping to 32767 keeps peakAbs inside
        // the short range.
        int abs = sample == Short.MIN_VALUE ? Short.MAX_VALUE : Math.abs(sample);
        if (abs > metrics.peakAbs) metrics.peakAbs = abs;
        metrics.sumSquared += (double) sample * sample;
        // Magnitudes of 32700 or more count as clipped, including the clamped minimum.
        if (abs >= 32700) metrics.clippedSamples++;
        if (sample == 0) metrics.zeroSamples++;
        metrics.totalSamples++;
    }

    static void writeHeader(OutputStream out, long dataBytes, int sampleRate, int channels, int bitsPerSample) throws IOException {
        // Bytes per sample frame, e.g. stereo 16-bit gives 4; integer division truncates depths
        // that are not a multiple of 8.
        int blockAlign = channels * bitsPerSample / 8;
        out.write(new byte[] {'R', 'I', 'F', 'F'});
        // Counts everything after this field: 4 bytes of WAVE, 24 of fmt chunk and 8 of data
        // header, hence 36 plus the data.
        writeLeInt(out, 36 + dataBytes);
        out.write(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        writeLeInt(out, 16);
        // A 16-byte fmt body, and format tag 1 means uncompressed PCM.
        writeLeShort(out, 1);
        writeLeShort(out, channels);
        writeLeInt(out, sampleRate);
        // Byte rate in int arithmetic, e.g. 48000 Hz times 4 bytes per frame gives 192000.
        writeLeInt(out, sampleRate * blockAlign);
        writeLeShort(out, blockAlign);
        writeLeShort(out, bitsPerSample);
        out.write(new byte[] {'d', 'a', 't', 'a'});
        writeLeInt(out, dataBytes);
    }

    /**
     * Writes the low 32 bits least significant byte first, so values up to 0xFFFFFFFF are stored
     * as unsigned.
     */
    private static void writeLeInt(OutputStream out, long value) throws IOException {
        out.write((int) (value & 0xFF));
        out.write((int) ((value >>> 8) & 0xFF));
        out.write((int) ((value >>> 16) & 0xFF));
        out.write((int) ((value >>> 24) & 0xFF));
    }

    private static void writeLeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >>> 8) & 0xFF);
    }

    /**
     * -1 until the first successful merge; the field is static and shared, so concurrent merges
     * overwrite each other's values.
     */
    static volatile long lastMergeMs = -1;
    /**
     * Null before any merge and after a merge of non-16-bit input.
     */
    static volatile Metrics lastMetrics;
}
