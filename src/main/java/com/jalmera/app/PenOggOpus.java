package com.jalmera.app;

import io.github.jaredmdobson.concentus.OpusPacketInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Wraps the pen's raw Opus recording as an Ogg Opus file (RFC 7845).
 *
 * <p>The pen's raw recording layout: mono Opus at 16 kHz, nothing but packets, one after another,
 * each as [length u16 big-endian][Opus packet]. No header; a packet's duration comes from its TOC
 * byte. The same layout carries the live stream.
 *
 * <p>The Ogg file gets an OpusHead page (1 channel, input rate 16000, pre-skip {@link #PRE_SKIP}),
 * an OpusTags page, then audio pages of up to {@link #PACKETS_PER_PAGE} packets whose granule
 * positions count 48 kHz samples; the last page carries the end-of-stream flag.
 */
final class PenOggOpus {
    /** Opus's standard encoder look-ahead at 48 kHz (6.5 ms). */
    static final int PRE_SKIP = 312;
    /**
     * Written into OpusHead as the original input rate only; granule positions still count 48 kHz
     * samples.
     */
    static final int INPUT_RATE = 16000;
    /**
     * A page is also closed early when its 255 lacing values would overflow.
     */
    private static final int PACKETS_PER_PAGE = 50;
    /**
     * Every page carries this serial, so the file holds a single logical stream.
     */
    private static final int SERIAL = 0x50656e31;
    private static final int[] CRC = new int[256];

    static {
        // Ogg's CRC-32 table: polynomial 0x04c11db7, shifted MSB-first with no bit reflection.
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int k = 0; k < 8; k++) r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
            CRC[i] = r;
        }
    }

    private PenOggOpus() {
    }

    record Result(long durationMs) {
    }

    /**
     * Overwrites ogg. An empty recording deletes the file and throws; a bad or truncated packet
     * throws.
     */
    static Result packageFile(File raw, File ogg) throws IOException {
        long granule = 0;
        int packets = 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(raw)));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(ogg))) {
            Pages pages = new Pages(out);
            // Flag 0x02 marks the beginning of the stream; header pages carry granule 0.
            pages.single(head(), 0x02);
            pages.single(tags(), 0);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            ByteArrayOutputStream lacing = new ByteArrayOutputStream();
            byte[] packet = next(in);
            while (packet != null) {
                // Ogg Opus granules always count at 48 kHz whatever the input rate, so a 20 ms
                // packet adds 960.
                int samples = OpusPacketInfo.getNumSamples(packet, 0, packet.length, 48000);
                // A packet without a positive sample count aborts the file rather than leaving the
                // granule stalled.
                if (samples <= 0) throw new IOException("bad Opus packet " + packets);
                granule += samples;
                packets++;
                lace(lacing, packet.length);
                page.write(packet);
                // Reads one packet ahead so the last page can be flagged end-of-stream. The next
                // packet needs length / 255 + 1 lacing values, e.g. 600 bytes gives 255, 255, 90.
                packet = next(in);
                // A page holds at most 255 lacing values: the next packet starts a new page when it
                // would not fit.
                if (packet == null || packets % PACKETS_PER_PAGE == 0
                        || lacing.size() + packet.length / 255 + 1 > 255) {
                    // The granule is the running total at the end of this page's last packet. 0x04
                    // flags end-of-stream on the last page.
                    pages.write(page.toByteArray(), granule, packet == null ? 0x04 : 0, lacing.toByteArray());
                    page.reset();
                    lacing.reset();
                }
            }
        }
        if (packets == 0) {
            ogg.delete();
            throw new IOException("empty recording");
        }
        // Subtracts the pre-skip and converts to ms: 100 packets of 960 give 96000 - 312 = 95688
        // samples, or 1993 ms.
        return new Result(Math.max(0, granule - PRE_SKIP) * 1000L / 48000L);
    }

    /** The next packet of the raw layout, or null at its clean end. */
    private static byte[] next(DataInputStream in) throws IOException {
        int hi = in.read();
        if (hi < 0) return null;
        int lo = in.read();
        if (lo < 0) throw new EOFException("truncated packet length");
        // The length is big-endian, 0 to 65535 bytes.
        byte[] packet = new byte[(hi << 8) | lo];
        if (packet.length == 0) throw new IOException("empty Opus packet");
        // A body cut short throws EOFException here.
        in.readFully(packet);
        return packet;
    }

    /**
     * The 19-byte OpusHead: version 1, 1 channel, pre-skip and input rate little-endian, output
     * gain 0, mapping family 0.
     */
    private static byte[] head() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("OpusHead".getBytes(StandardCharsets.US_ASCII));
        b.write(1);
        b.write(1);
        le(b, PRE_SKIP, 2);
        le(b, INPUT_RATE, 4);
        le(b, 0, 2);
        b.write(0);
        return b.toByteArray();
    }

    private static byte[] tags() {
        byte[] vendor = "jalmera pen".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("OpusTags".getBytes(StandardCharsets.US_ASCII));
        le(b, vendor.length, 4);
        b.writeBytes(vendor);
        // Zero user comments follow the vendor string.
        le(b, 0, 4);
        return b.toByteArray();
    }

    /** A packet's lacing values: 255 for each full segment, then the remainder (0 to 254). */
    private static void lace(ByteArrayOutputStream lacing, int length) {
        // A length that is a multiple of 255 ends with a 0 value (510 gives 255, 255, 0), so the
        // packet's end stays marked.
        for (int left = length; ; left -= 255) {
            lacing.write(Math.min(left, 255));
            if (left < 255) break;
        }
    }

    private static void le(ByteArrayOutputStream b, long v, int bytes) {
        // Writes the low `bytes` bytes little-endian; higher bits are dropped.
        for (int i = 0; i < bytes; i++) b.write((int) (v >> (8 * i)) & 0xFF);
    }

    /** Writes Ogg pages of one logical stream, numbering them and filling in their CRC. */
    private static final class Pages {
        private final OutputStream out;
        private int sequence;

        Pages(OutputStream out) {
            this.out = out;
        }

        /** One page holding one whole packet. */
        void single(byte[] packet, int flags) throws IOException {
            ByteArrayOutputStream lacing = new ByteArrayOutputStream();
            lace(lacing, packet.length);
            write(packet, 0, flags, lacing.toByteArray());
        }

        /**
         * Lacing must hold at most 255 values, since its count is written as one byte.
         */
        void write(byte[] body, long granule, int flags, byte[] lacing) throws IOException {
            ByteArrayOutputStream p = new ByteArrayOutputStream(27 + lacing.length + body.length);
            p.writeBytes("OggS".getBytes(StandardCharsets.US_ASCII));
            p.write(0);
            p.write(flags);
            le(p, granule, 8);
            le(p, SERIAL, 4);
            // Pages are numbered consecutively from 0 for each Pages instance.
            le(p, sequence++, 4);
            // The CRC field must be zero while the checksum is computed; it is patched at offset
            // 22 afterwards.
            le(p, 0, 4);
            p.write(lacing.length);
            p.writeBytes(lacing);
            p.writeBytes(body);
            byte[] page = p.toByteArray();
            int crc = 0;
            // Starts from 0 with no final xor, as Ogg requires.
            for (byte x : page) crc = (crc << 8) ^ CRC[((crc >>> 24) ^ x) & 0xFF];
            for (int i = 0; i < 4; i++) page[22 + i] = (byte) (crc >>> (8 * i));
            out.write(page);
        }
    }
}
