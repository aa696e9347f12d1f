package stubs.recording;

import android.media.AudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the device's microphone: it hears a WAV file (16-bit PCM, any rate and channel
 * count; the first channel is used) and feeds it through Robolectric's AudioRecord shadow at the
 * recorder's own rate, paced in real time (times {@code speed}). When the file has been heard to
 * its end the microphone delivers nothing more. {@link #fail()} makes the next read report the
 * audio server gone (ERROR_DEAD_OBJECT), as a device does when capture breaks.
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private static short[] input = new short[0];
    private static int inputRate = 16000;
    private static double position;
    private static volatile boolean failNext;
    private static volatile double speed = 1;
    private final AudioRecord record;

    private Microphone(AudioRecord record) {
        this.record = record;
    }

    /** Makes every AudioRecord the app builds hear this microphone. */
    public static void install(double pace) {
        speed = pace <= 0 ? 1 : pace;
        ShadowAudioRecord.setSourceProvider(Microphone::new);
    }

    /** The microphone hears this WAV file from its start. */
    public static synchronized void hear(Path wav) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
        if (data.remaining() < 12 || data.getInt(0) != 0x46464952 || data.getInt(8) != 0x45564157) {
            throw new IOException("not a RIFF/WAVE file: " + wav);
        }
        int channels = 0;
        int bits = 0;
        int pos = 12;
        while (pos + 8 <= data.limit()) {
            int id = data.getInt(pos);
            int size = data.getInt(pos + 4);
            int body = pos + 8;
            if (id == 0x20746d66) { // "fmt "
                channels = data.getShort(body + 2);
                inputRate = data.getInt(body + 4);
                bits = data.getShort(body + 14);
            } else if (id == 0x61746164) { // "data"
                if (bits != 16 || channels < 1) throw new IOException("need 16-bit PCM: " + wav);
                int frames = Math.min(size, data.limit() - body) / (2 * channels);
                short[] samples = new short[frames];
                for (int i = 0; i < frames; i++) samples[i] = data.getShort(body + i * 2 * channels);
                input = samples;
                position = 0;
                return;
            }
            pos = body + size + (size & 1);
        }
        throw new IOException("no data chunk: " + wav);
    }

    /** The next read fails as a broken capture does. */
    public static void fail() {
        failNext = true;
    }

    /**
     * isBlocking is ignored, so every read sleeps for the audio it delivers; AudioRecord's
     * non-blocking read returns at once with what is buffered.
     */
    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        if (failNext) {
            failNext = false;
            return AudioRecord.ERROR_DEAD_OBJECT;
        }
        int rate = record.getSampleRate();
        // At most a tenth of a second per read, delivered as fast as the microphone hears it.
        int frames = Math.min(sizeInBytes / 2, Math.max(1, rate / 10));
        int written = 0;
        synchronized (Microphone.class) {
            double step = inputRate / (double) rate;
            while (written < frames && (int) position < input.length) {
                short sample = input[(int) position];
                audioData[offsetInBytes + written * 2] = (byte) sample;
                audioData[offsetInBytes + written * 2 + 1] = (byte) (sample >> 8);
                position += step;
                written++;
            }
        }
        long ms = written == 0 ? 50 : (long) (written * 1000L / rate / speed);
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return written * 2;
    }
}
