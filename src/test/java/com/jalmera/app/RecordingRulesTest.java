/*
 * Checks the storage, WAV, AAC, quality and session-store helpers one at a time, making every
 * input and output file in a per-test TemporaryFolder so that no test sees another's files. The
 * WAV and AAC checks read static fields (WavFinalizer.lastMetrics, AacFinalizer.lastResult) right
 * after the call they belong to, because those fields describe only the most recent run. The
 * protector test depends on call order, since one AudioQualityProtector keeps its overload count
 * and gain from one process call to the next.
 */
package com.jalmera.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the recording jobs rest on: storage thresholds, the WAV container, quality protection, the store. */
@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * With a reserve of 100 and a margin of 10, free space below 110 blocks, 110 up to 129 warns
     * (under 100 + 3 × 10 = 130) and 130 or more is OK. Negative free space blocks, and so does a
     * reserve of Long.MAX_VALUE, whose sum with the margin would overflow a long. canStart uses
     * the same 110 boundary, so a WARNING level still lets a recording start.
     */
    @Test
    public void storageIsBlockedBelowReservePlusMarginAndWarnsBelowThreeMargins() {
        assertEquals(RecordingStoragePolicy.Level.BLOCKED, RecordingStoragePolicy.evaluate(109, 100, 10));
        assertEquals(RecordingStoragePolicy.Level.WARNING, RecordingStoragePolicy.evaluate(110, 100, 10));
        assertEquals(RecordingStoragePolicy.Level.WARNING, RecordingStoragePolicy.evaluate(129, 100, 10));
        assertEquals(RecordingStoragePolicy.Level.OK, RecordingStoragePolicy.evaluate(130, 100, 10));
        assertEquals(RecordingStoragePolicy.Level.BLOCKED, RecordingStoragePolicy.evaluate(-1, 100, 10));
        assertEquals(RecordingStoragePolicy.Level.BLOCKED, RecordingStoragePolicy.evaluate(Long.MAX_VALUE, Long.MAX_VALUE, 10));
        assertFalse(RecordingStoragePolicy.canStart(109, 100, 10));
        assertTrue(RecordingStoragePolicy.canStart(110, 100, 10));
    }

    /**
     * Writes the given bytes as a new raw PCM file. newFile throws if the name already exists in
     * the folder, so each name can be used only once per test.
     */
    private File pcm(String name, byte... bytes) throws IOException {
        File file = temp.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void wavHasTheCanonicalHeaderAndMetricsAcrossSegmentBoundaries() throws Exception {
        // Samples 0, 32767, -32768, 100, the second one split across the two segments.
        List<File> segments = Arrays.asList(pcm("a.pcm", (byte) 0, (byte) 0, (byte) 0xFF),
                pcm("b.pcm", (byte) 0x7F, (byte) 0x00, (byte) 0x80, (byte) 100, (byte) 0));
        // The parent directory does not exist yet, so finalizing has to create it. The expected 52
        // is the 44-byte header plus 8 data bytes, which are the 3 + 5 bytes of the two segments.
        File wav = new File(temp.getRoot(), "out/recording.wav");
        assertEquals(52, WavFinalizer.finalizeSegments(segments, wav, 16000, 1, 16));
        // The expected canonical header holds a RIFF size of 36 + data length and a 16-byte PCM
        // fmt chunk. It also holds a byte rate of 16000 × 1 channel × 2 bytes = 32000, a block
        // align of 2 and a data size of 8.
        ByteBuffer header = ByteBuffer.allocate(WavFinalizer.HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 8)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(8);
        assertArrayEquals(header.array(), Arrays.copyOf(Files.readAllBytes(wav.toPath()), 44));
        // Of the four samples, 0 is the only zero, and both 32767 and -32768 count as clipped. The
        // peak is expected to be 32767 even though -32768 is present.
        WavFinalizer.Metrics metrics = WavFinalizer.lastMetrics;
        assertEquals(4, metrics.totalSamples);
        assertEquals(32767, metrics.peakAbs);
        assertEquals(1, metrics.zeroSamples);
        assertEquals(2, metrics.clippedSamples);
        // A single byte is not a whole 16-bit sample, so finalizing throws. The length check after
        // it shows that the earlier 52-byte output is left as it was.
        assertThrows(IOException.class, () -> WavFinalizer.finalizeSegments(
                Arrays.asList(pcm("odd.pcm", (byte) 1)), wav, 16000, 1, 16));
        assertEquals(52, wav.length());
    }

    @Test
    public void aacFinalizerKeepsTheWavWhenThereIsNothingToEncode() throws Exception {
        File wav = temp.newFile("empty.wav");
        // An empty segment yields a WAV that holds only the header, which is the nothing-to-encode
        // case.
        WavFinalizer.finalizeSegments(Arrays.asList(pcm("none.pcm")), wav, 16000, 1, 16);
        File m4a = new File(temp.getRoot(), "recording.m4a");
        // encode returns null both for the header-only WAV and for an input that does not exist.
        // After the missing input, lastResult starts with "failed", and neither call leaves an m4a
        // file behind.
        assertNull(AacFinalizer.encode(wav, m4a, 16000, 1));
        assertNull(AacFinalizer.encode(new File(temp.getRoot(), "missing.wav"), m4a, 16000, 1));
        assertTrue(AacFinalizer.lastResult.startsWith("failed"));
        assertFalse(m4a.exists());
    }

    /**
     * Builds four little-endian 16-bit samples. The second one (bytes 2 and 3) is the peak and the
     * others are peak / 2, so block(32000) holds 16000, 32000, 16000, 16000.
     */
    private static byte[] block(int peak) {
        byte[] data = new byte[8];
        for (int i = 0; i < 8; i += 2) {
            short s = (short) (i == 2 ? peak : peak / 2);
            data[i] = (byte) s;
            data[i + 1] = (byte) (s >> 8);
        }
        return data;
    }

    @Test
    public void qualityProtectionCutsGainAfterThreeOverloadsOnceAndRecoversSlowly() {
        AudioQualityProtector protector = new AudioQualityProtector();
        // The first two loud blocks only count as overloads, and nothing is protected yet.
        assertFalse(protector.process(block(32000), 0, 8).protectedAudio);
        assertFalse(protector.process(block(32000), 0, 8).protectedAudio);
        byte[] loud = block(32000);
        // The third overload switches protection on and cuts the gain to 27000 / 32000 = 0.84375.
        // The buffer is scaled in place, so its 32000 sample now reads 27000.
        AudioQualityProtector.Result third = protector.process(loud, 0, 8);
        assertTrue(third.protectedAudio && third.newlyActivated);
        assertEquals(27000f / 32000f, third.gain, 1e-6);
        assertEquals(27000, (short) ((loud[3] << 8) | (loud[2] & 0xFF)));
        // Further overloads keep protection on but report no new activation.
        assertFalse(protector.process(block(32000), 0, 8).newlyActivated);
        // However long the loud run, quiet blocks raise the gain a step each from the first one.
        for (int i = 0; i < 50; i++) protector.process(block(32000), 0, 8);
        assertEquals(27000f / 32000f + 0.01f, protector.process(block(1000), 0, 8).gain, 1e-5);
        assertEquals(27000f / 32000f + 0.02f, protector.process(block(1000), 0, 8).gain, 1e-5);
        assertTrue(protector.wasActivated());
    }

    @Test
    public void storeAcceptsItsOwnIdsAndSalvagesTornSegments() throws Exception {
        RecordingSessionStore store = new RecordingSessionStore(temp.getRoot());
        String id = store.create(16000, 1, 16).getString("session_id");
        assertEquals(id, store.read(id).getString("session_id"));
        // Names that climb out of the store's root are refused with IllegalArgumentException,
        // whether the ".." comes first or later in the name.
        assertThrows(IllegalArgumentException.class, () -> store.directory("../" + id));
        assertThrows(IllegalArgumentException.class, () -> store.directory("rec_1_abc/../../x"));
        // A shorter final file beside a longer, odd-sized temporary one: the temporary one wins, cut to whole samples.
        Files.write(store.segment(id, 0).toPath(), new byte[2]);
        Files.write(new File(store.segment(id, 0) + ".tmp").toPath(), new byte[] {1, 2, 3, 4, 5});
        JSONObject manifest = store.read(id);
        // Salvaging prefers the 5-byte temporary file to the 2-byte final one and cuts it to 4
        // bytes, which is two whole 16-bit samples. It leaves those bytes under the final name,
        // removes the temporary file and lists the segment in the manifest.
        store.salvageTempSegments(manifest);
        assertEquals(1, manifest.getJSONArray("segments").length());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(store.segment(id, 0).toPath()));
        assertFalse(new File(store.segment(id, 0) + ".tmp").exists());
        // completedSegments, given a freshly read manifest, still finds the one salvaged segment.
        assertEquals(1, store.completedSegments(store.read(id)).size());
    }
}
