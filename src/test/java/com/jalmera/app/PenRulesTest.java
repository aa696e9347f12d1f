/*
 * Checks the pen sync rules without a live radio link: the framing and parsing in PenProtocol,
 * PenTransferMachine's acking, resume and failure outcomes, PenSyncStore's per-device ledger, and
 * PenOggOpus's repackaging of length-prefixed Opus packets into Ogg. Transfer tests build META and
 * END frames with the real frame builder and feed them to the machine around raw data chunks. Acks
 * and the final outcome are captured through the events helper. The last test drives PenBleClient
 * against a PenDevice served from a WAV file and reads the connection states it reports.
 * oggPackets re-parses the Ogg output independently of the code under test.
 */
package com.jalmera.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.pen.PenDevice;

/** The protocol, transfer, ledger, packaging and transport rules the Pen jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PenRulesTest {
    /**
     * Gives each test its own scratch files, so transfer targets and Ogg outputs never carry over
     * between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void framesCarryTheirLengthAndTlvsParseSafely() {
        byte[] frame = PenProtocol.buildXferStart(0, "REC0001.bin", 70000);
        // The frame header is eight bytes, and bytes 6 and 7 hold the length of the rest
        // little-endian, shifted left four bits; a 30-byte remainder would read as 480.
        assertEquals((frame.length - 8) << 4, (frame[6] & 0xFF) | (frame[7] & 0xFF) << 8);
        PenProtocol.Frame f = PenProtocol.parseFrame(frame);
        assertEquals(PenProtocol.CMD_XFER_START, f.cmd);
        assertEquals("REC0001.bin", f.text(PenProtocol.TX_NAME));
        assertEquals(70000, f.u32(PenProtocol.TX_OFFSET));
        // The first of a repeated type wins; a value running past the end stops the parse.
        java.util.Map<Integer, byte[]> tlvs = PenProtocol.parseTlvs(new byte[] {5, 1, 1, 5, 1, 2, 6, 9, 0});
        assertArrayEquals(new byte[] {1}, tlvs.get(5));
        // Type 6 declares nine bytes while only one remains, so it is dropped rather than read
        // past the array.
        assertFalse(tlvs.containsKey(6));
        // A LIST entry too short for its three numbers is skipped.
        byte[] list = {PenProtocol.TX_ENTRY, 5, 1, 'a', 0, 0, 0,
                PenProtocol.TX_ENTRY, 14, 1, 'b', 0, 0, 0, 9, 0, 0, 1, 0, 0, 0, 0, 0};
        // The first entry's five bytes hold a one-byte name length, the name and three zeros, well
        // short of the twelve its three numbers need.
        List<PenProtocol.Entry> entries = PenProtocol.parseListEntries(list);
        assertEquals(1, entries.size());
        assertEquals("b", entries.get(0).name);
        assertEquals(9, entries.get(0).size);
        // The expected values show the numbers read big-endian: 0,0,0,9 gives size 9, 0,0,1,0
        // gives a duration of 256 ms, and the last four zeros are the third number.
        assertEquals(256, entries.get(0).durationMs);
        assertTrue(PenProtocol.isSafeEntryName("REC0001.bin"));
        // Empty names, path separators, any double dot and a 65-character name are all refused.
        for (String bad : new String[] {"", "../x", "a/b", "a..b", "x".repeat(65)}) {
            assertFalse(bad, PenProtocol.isSafeEntryName(bad));
        }
    }

    @Test
    public void transferAcksEachChunkAndEndsOnlyWhenComplete() throws Exception {
        List<Long> acks = new ArrayList<>();
        String[] outcome = new String[1];
        File file = tmp.newFile();
        // A fresh pull from offset 0 of a declared 10000 bytes into an empty file.
        PenTransferMachine m = new PenTransferMachine("a", file, 0, 10000, 0, events(acks, outcome));
        m.onMeta(meta(0));
        m.onData(new byte[4096]);
        m.onData(new byte[4000]);
        m.onData(new byte[1904]);
        // The running total after 4096 is acked, 8096 is not, and reaching the declared 10000 is,
        // so the middle chunk brings no ack of its own.
        assertEquals(List.of(4096L, 10000L), acks);
        m.onEnd(PenProtocol.parseFrame(PenProtocol.buildFrame(0, PenProtocol.CMD_XFER_END,
                PenProtocol.tlv(PenProtocol.TX_RESULT, new byte[] {0}), 1, PenProtocol.PKT_NOTIFY)));
        assertEquals("done", outcome[0]);
        assertEquals(10000, file.length());

        // The same declared size, but END arrives after only 100 bytes, so a success result from
        // the pen still ends as a failure.
        PenTransferMachine shortOne = new PenTransferMachine("b", tmp.newFile(), 0, 10000, 0, events(acks, outcome));
        shortOne.onMeta(meta(0));
        shortOne.onData(new byte[100]);
        shortOne.onEnd(PenProtocol.parseFrame(PenProtocol.buildFrame(0, PenProtocol.CMD_XFER_END,
                PenProtocol.tlv(PenProtocol.TX_RESULT, new byte[] {0}), 1, PenProtocol.PKT_NOTIFY)));
        // The reason is checked only by its prefix, since the rest of the message may carry the
        // byte counts.
        assertTrue(outcome[0], outcome[0].startsWith("传输未完成"));

        // Storage full: the bytes buffered until END cannot be written, so the transfer fails.
        PenTransferMachine full = new PenTransferMachine("d", new File("/dev/full"), 0, 100, 0, events(acks, outcome));
        full.onMeta(meta(0));
        full.onData(new byte[100]);
        full.onEnd(PenProtocol.parseFrame(PenProtocol.buildFrame(0, PenProtocol.CMD_XFER_END,
                PenProtocol.tlv(PenProtocol.TX_RESULT, new byte[] {0}), 1, PenProtocol.PKT_NOTIFY)));
        assertEquals("写入本机存储失败", outcome[0]);

        // The pen starting a live recording in place of a pull pauses the sync.
        PenTransferMachine paused = new PenTransferMachine("c", tmp.newFile(), 0, 10, 0, events(acks, outcome));
        paused.onMeta(meta(1));
        assertEquals("录音卡片正在录音，已暂停同步", outcome[0]);
    }

    @Test
    public void resumeAppendsOnlyWhenTheFileHoldsTheOffset() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), new byte[100]);
        // The file already holds exactly the 100 bytes named as the offset, so the next 50 are
        // appended.
        PenTransferMachine resumed = new PenTransferMachine("a", file, 100, 150, 0, events(new ArrayList<>(), new String[1]));
        resumed.onMeta(meta(0));
        resumed.onData(new byte[50]);
        // Failing does not truncate what was written, so the file keeps all 150 bytes.
        resumed.fail("stop");
        assertEquals(150, file.length());
        List<Long> acks = new ArrayList<>();
        // An offset of 120 is past the 100 bytes the file holds, so the machine starts the file
        // over from zero.
        PenTransferMachine fresh = new PenTransferMachine("a", file, 120, 8000, 0, events(acks, new String[1]));
        fresh.onMeta(meta(0));
        fresh.onData(new byte[4096]);
        fresh.fail("stop");
        // The 4096 bytes of the restart replace the file's earlier 150 rather than following them.
        assertEquals(4096, file.length());
        // The restart from zero acks its first 4096 bytes.
        assertEquals(List.of(4096L), acks);
    }

    @Test
    public void ledgerKeepsSyncedEntriesAndKeysByDevice() {
        PenSyncStore ledger = new PenSyncStore(RuntimeEnvironment.getApplication());
        // The key keeps only the hex digits of the address, in lower case.
        String key = PenSyncStore.deviceKey("C0:DE:60:95:00:01");
        assertEquals("c0de60950001", key);
        assertEquals("unknown", PenSyncStore.deviceKey("not-an-address"));
        ledger.noteSeen(key, List.of(new PenProtocol.Entry("a", 1, 1, 0), new PenProtocol.Entry("b", 1, 1, 0)));
        ledger.markSynced(key, "a", "aimp_1");
        // Pruning against an empty set of entries still on the pen drops the unsynced "b" and
        // keeps the synced "a".
        ledger.prune(key, Set.of());
        assertTrue(ledger.isSynced(key, "a"));
        assertFalse(ledger.snapshot(key).has("b"));
        // The stored key is matched back to the one known address that produces it.
        assertEquals("AA:BB:CC:DD:EE:02", PenSyncStore.preferredAddress("aabbccddee02",
                List.of("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02")));
    }

    @Test
    public void oggPackagingWritesCheckedPagesWithGranules() throws Exception {
        // Real Opus packets are needed because packaging reads them; 320 silent samples at 16 kHz
        // make a 20 ms frame.
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] packet = new byte[1275];
        for (int i = 0; i < 120; i++) {
            int n = encoder.encode(new short[320], 0, 320, packet, 0, packet.length);
            // Each packet goes into the input with a two-byte big-endian length before it.
            raw.write(n >> 8);
            raw.write(n & 0xFF);
            raw.write(packet, 0, n);
        }
        File in = tmp.newFile();
        File ogg = tmp.newFile();
        Files.write(in.toPath(), raw.toByteArray());
        // 120 frames of 20 ms give 2400 ms of input; the reported duration is 2393.
        assertEquals(2393, PenOggOpus.packageFile(in, ogg).durationMs());
        byte[] bytes = Files.readAllBytes(ogg.toPath());
        List<byte[]> packets = oggPackets(bytes);
        // Two header packets come before the 120 audio packets.
        assertEquals(122, packets.size());
        assertEquals("OpusHead", new String(packets.get(0), 0, 8));
        assertEquals(PenOggOpus.PRE_SKIP, ByteBuffer.wrap(packets.get(0), 10, 2).order(ByteOrder.LITTLE_ENDIAN).getShort());
        assertEquals("OpusTags", new String(packets.get(1), 0, 8));

        // The length prefix claims nine bytes but only two follow, so a truncated packet is an
        // error rather than being skipped.
        Files.write(in.toPath(), new byte[] {0, 9, 1, 2});
        assertThrows(IOException.class, () -> PenOggOpus.packageFile(in, ogg));
        // An empty input is also refused rather than producing a stream with headers only.
        Files.write(in.toPath(), new byte[0]);
        assertThrows(IOException.class, () -> PenOggOpus.packageFile(in, ogg));
    }

    @Test
    public void transportFailsWithIOException() throws Exception {
        File wav = tmp.newFile("a.wav");
        Files.write(wav.toPath(), new byte[] {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16,
                0, 0, 0, 1, 0, 1, 0, (byte) 0x80, 0x3e, 0, 0, 0, 0x7d, 0, 0, 2, 0, 16, 0, 'd', 'a', 't', 'a', 0, 5, 0, 0});
        PenDevice pen = new PenDevice(wav.getPath());
        pen.hold(wav.getPath());
        pen.advertise();
        List<String> states = java.util.Collections.synchronizedList(new ArrayList<>());
        PenBleClient client = new PenBleClient(RuntimeEnvironment.getApplication(), new PenTransport.Listener() {
            public void onConnectionState(String state, String address) { states.add(state); }
            public void onScanResult(String id, String name, int rssi) { }
            public void onEntries(List<PenProtocol.Entry> entries, int count) { }
            public void onTransferProgress(String n, long r, long t, boolean p, String k) { }
            public void onTransferDone(String n, File f, long s, long d, boolean p, String k) { }
            public void onTransferFailed(String name, String reason, boolean realtime) { }
            public void onError(String message) { }
        });
        // Listing before any connection fails with an IOException instead of waiting.
        assertThrows(IOException.class, client::list);
        client.connect(PenDevice.ADDRESS);
        long end = System.currentTimeMillis() + 5000;
        while (!client.isReady() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(List.of("connecting", "ready"), states);
        assertEquals(1, client.list().size());
        IOException missing = assertThrows(IOException.class,
                () -> client.pull("k", new PenProtocol.Entry("NOPE.bin", 10, 0, 0)));
        // A missing file is reported with the same text describeStartResult gives for result code
        // 1.
        assertTrue(missing.getMessage(), missing.getMessage().contains(PenProtocol.describeStartResult(1)));
        client.disconnect();
        assertEquals("disconnected", states.get(2));
        // After disconnect, a status query fails in the same way as a list before connect.
        assertThrows(IOException.class, client::queryStatus);
        client.shutdown();
    }

    /**
     * Builds a META notification with the given transfer mode; mode 0 is an ordinary pull and mode
     * 1 is a live recording.
     */
    private static PenProtocol.Frame meta(int mode) {
        return PenProtocol.parseFrame(PenProtocol.buildFrame(0, PenProtocol.CMD_XFER_META,
                PenProtocol.tlv(PenProtocol.TX_MODE, new byte[] {(byte) mode}), 1, PenProtocol.PKT_NOTIFY));
    }

    /**
     * Records every ack value in order and stores the outcome as "done" or the failure reason, so
     * a later transfer overwrites an earlier one's outcome.
     */
    private static PenTransferMachine.Events events(List<Long> acks, String[] outcome) {
        return new PenTransferMachine.Events() {
            public void sendAck(long written) { acks.add(written); }
            public void onProgress(String name, long received, long declared, String kind) { }
            public void onDone(String name, File file, long declared, long ms, String kind) { outcome[0] = "done"; }
            public void onFailed(String name, String reason) { outcome[0] = reason; }
        };
    }

    /**
     * The packets of an Ogg stream, checking each page's CRC, sequence, flags (BOS first, EOS
     * last) and that each audio page's granule grows.
     */
    static List<byte[]> oggPackets(byte[] ogg) {
        List<byte[]> packets = new ArrayList<>();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        ByteBuffer b = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        long lastGranule = 0;
        // Walks page by page, with seq counting pages to match the sequence number stored at
        // offset 18.
        for (int at = 0, seq = 0; at < ogg.length; seq++) {
            assertEquals("OggS", new String(ogg, at, 4));
            int flags = ogg[at + 5];
            // The beginning-of-stream flag, value 2, must be set on the first page and on no
            // other.
            assertEquals(seq == 0 ? 2 : 0, flags & 2);
            assertEquals(seq, b.getInt(at + 18));
            int segments = ogg[at + 26] & 0xFF;
            // Segment lengths follow the 27-byte page header, and the body starts after them.
            int body = at + 27 + segments;
            int size = 0;
            for (int i = 0; i < segments; i++) size += ogg[at + 27 + i] & 0xFF;
            byte[] page = java.util.Arrays.copyOfRange(ogg, at, body + size);
            int stored = b.getInt(at + 22);
            // The CRC is computed over the page with its own checksum field zeroed.
            java.util.Arrays.fill(page, 22, 26, (byte) 0);
            int crc = 0;
            for (byte x : page) {
                crc ^= (x & 0xFF) << 24;
                // This is the non-reflected CRC-32 with polynomial 0x04c11db7 and initial value
                // zero, one bit at a time from the high end.
                for (int k = 0; k < 8; k++) crc = crc < 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
            }
            assertEquals(stored, crc);
            long granule = b.getLong(at + 6);
            // The two header pages are exempt, but each audio page's granule must exceed the
            // previous page's, including the second header page's.
            assertTrue(seq < 2 || granule > lastGranule);
            lastGranule = granule;
            for (int i = 0; i < segments; i++) {
                int len = ogg[at + 27 + i] & 0xFF;
                packet.write(ogg, body, len);
                body += len;
                // A lacing value under 255 ends a packet; a value of 255 carries it on into the
                // next segment, even across a page.
                if (len < 255) {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
            at = body;
            // The end-of-stream flag, value 4, must be set exactly on the page that ends the data.
            assertEquals(at == ogg.length ? 4 : 0, flags & 4);
        }
        return packets;
    }
}
