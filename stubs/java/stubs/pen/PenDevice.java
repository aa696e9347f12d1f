package stubs.pen;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.jalmera.app.PenProtocol;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;

import stubs.host.AppHost;

/**
 * Stand-in for the recording pen (an ATW6095 card), a device that is not rebuilt. Through
 * Robolectric's Bluetooth shadows it advertises (PenProtocol.ADV_SVC_UUID and an ADV_NAME_PREFIX
 * name), accepts the GATT connection with the pen's service (SVC_UUID; DATA_UUID notifies, CMD_UUID
 * takes commands and notifies answers), and answers PenProtocol commands from the recordings it
 * holds: QUERY_STATUS, LIST, and transfers (XFER_START, META, 4096-byte chunks each waiting for the
 * phone's ACK, END). It can also stream a recording live (realtime META, packets as it records)
 * and push it when it finishes (END).
 *
 * <p>Its recordings are made from WAV files (16-bit PCM, any rate and channel count), brought to
 * 16 kHz mono and encoded with concentus's Opus encoder in 20 ms packets, laid out as the app's
 * PenOggOpus describes: [length u16 BE][packet] after one another.
 *
 * <p>Start command: pen=A.wav,B.wav (the recordings it holds) and penlive=C.wav (what it records
 * next; default the first of pen). Host actions: {"host":"penLive","ms":600} streams that long of
 * the live recording; {"host":"penPush"} finishes it and pushes the rest with END.
 */
public final class PenDevice {
    public static final String ADDRESS = "C0:DE:60:95:00:01";
    public static final String NAME = PenProtocol.ADV_NAME_PREFIX + "-0001";
    static final long STORAGE_TOTAL = 1L << 30;
    private static final int FRAME = 320;
    // Notifications as at the default ATT MTU of 23: frames and packets arrive in pieces.
    private static final int NOTIFY_MAX = 20;

    /** One recording: its name on the pen, raw bytes and length. */
    public record Recording(String name, byte[] raw, long durationMs) {
    }

    private final List<Recording> recordings = new ArrayList<>();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "pen-standin"));
    private final String liveWav;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic data;
    private BluetoothGattCharacteristic cmd;
    private Recording sending;
    private long sent;
    private List<byte[]> livePackets;
    private int liveAt;
    private String liveName;

    /** Registers the pen with the start command, when pen=... is given. */
    public static void install() {
        AppHost.beforeStart.add(() -> {
            String wavs = AppHost.args.get("pen");
            if (wavs == null) return;
            try {
                String[] files = wavs.split(",");
                PenDevice pen = new PenDevice(AppHost.args.getOrDefault("penlive", files[0]));
                for (String wav : files) pen.hold(wav);
                pen.advertise();
                AppHost.actions.put("penLive", line -> pen.live(line.optLong("ms", 1000)));
                AppHost.actions.put("penPush", line -> pen.push());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public PenDevice(String liveWav) {
        this.liveWav = liveWav;
    }

    /** Makes a recording from a WAV file and keeps it. */
    public Recording hold(String wav) throws IOException {
        List<byte[]> packets = new ArrayList<>();
        long ms = encode(wav, packets);
        Recording r = new Recording(String.format("REC%04d.bin", recordings.size() + 1), layout(packets), ms);
        synchronized (recordings) {
            recordings.add(r);
        }
        return r;
    }

    /** Advertises and waits for the phone's GATT connection. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        UUID svc = UUID.fromString(PenProtocol.ADV_SVC_UUID);
        int short16 = (int) (svc.getMostSignificantBits() >>> 32) & 0xFFFF;
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.writeBytes(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) short16, (byte) (short16 >> 8)});
        adv.write(name.length + 1);
        adv.write(0x09);
        adv.writeBytes(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(adv.toByteArray()), -52, SystemClock.elapsedRealtimeNanos()));
    }

    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(PenProtocol.SVC_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = characteristic(PenProtocol.DATA_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        cmd = characteristic(PenProtocol.CMD_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE, this::command);
        service.addCharacteristic(data);
        service.addCharacteristic(cmd);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(data);
        shadow.allowCharacteristicNotification(cmd);
        thread.execute(() -> {
            gatt = newGatt;
            shadow.notifyConnection(ADDRESS);
        });
    }

    /** A characteristic whose written values (the phone's commands) reach the pen's thread. */
    private static BluetoothGattCharacteristic characteristic(String uuid, int properties,
                                                              java.util.function.Consumer<byte[]> onWrite) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // Any setValue on this characteristic counts as the phone's write here; on a
                // device setValue only changes the phone's local copy, and nothing reaches the pen
                // until writeCharacteristic sends it.
                if (onWrite != null && value != null) onWrite.accept(value.clone());
                return super.setValue(value);
            }
        };
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private void command(byte[] bytes) {
        thread.execute(() -> {
            PenProtocol.Frame f = PenProtocol.parseFrame(bytes);
            if (f == null) return;
            switch (f.cmd) {
                case PenProtocol.CMD_QUERY_STATUS -> status();
                case PenProtocol.CMD_LIST -> list();
                case PenProtocol.CMD_XFER_START -> start(f.text(PenProtocol.TX_NAME), f.u32(PenProtocol.TX_OFFSET));
                case PenProtocol.CMD_XFER_ACK -> {
                    if (sending != null && f.u32(PenProtocol.TX_OFFSET) >= sent) nextChunk();
                }
                case PenProtocol.CMD_XFER_ABORT -> sending = null;
                default -> { }
            }
        });
    }

    private void status() {
        long used = 0;
        synchronized (recordings) {
            for (Recording r : recordings) used += r.raw.length;
        }
        frame(PenProtocol.CMD_QUERY_STATUS, PenProtocol.PKT_RESPONSE,
                PenProtocol.tlv(PenProtocol.ST_STATE, new byte[] {livePackets == null ? 0 : (byte) 1}),
                PenProtocol.tlv(PenProtocol.ST_PENDING_COUNT, PenProtocol.beU32(recordings.size())),
                PenProtocol.tlv(PenProtocol.ST_PENDING_BYTES, PenProtocol.beU32(used)),
                PenProtocol.tlv(PenProtocol.ST_BATTERY, new byte[] {87}),
                PenProtocol.tlv(PenProtocol.ST_STORAGE_FREE, PenProtocol.beU32(STORAGE_TOTAL - used)),
                PenProtocol.tlv(PenProtocol.ST_STORAGE_TOTAL, PenProtocol.beU32(STORAGE_TOTAL)),
                PenProtocol.tlv(PenProtocol.ST_SN, "SIM0001".getBytes(StandardCharsets.US_ASCII)),
                PenProtocol.tlv(PenProtocol.ST_FIRMWARE, "1.0-standin".getBytes(StandardCharsets.US_ASCII)));
    }

    private void list() {
        List<byte[]> tlvs = new ArrayList<>();
        synchronized (recordings) {
            tlvs.add(PenProtocol.tlv(PenProtocol.TX_COUNT, PenProtocol.beU32(recordings.size())));
            for (Recording r : recordings) {
                ByteArrayOutputStream e = new ByteArrayOutputStream();
                byte[] name = r.name.getBytes(StandardCharsets.UTF_8);
                e.write(name.length);
                e.writeBytes(name);
                e.writeBytes(PenProtocol.beU32(r.raw.length));
                e.writeBytes(PenProtocol.beU32(r.durationMs));
                e.writeBytes(PenProtocol.beU32(0));
                tlvs.add(PenProtocol.tlv(PenProtocol.TX_ENTRY, e.toByteArray()));
            }
        }
        frame(PenProtocol.CMD_LIST, PenProtocol.PKT_RESPONSE, tlvs.toArray(new byte[0][]));
    }

    private void start(String name, long offset) {
        Recording found = null;
        synchronized (recordings) {
            for (Recording r : recordings) if (r.name.equals(name)) found = r;
        }
        int result = found == null ? PenProtocol.RESULT_NOT_FOUND
                : offset > found.raw.length ? PenProtocol.RESULT_BAD_ARG : PenProtocol.RESULT_OK;
        frame(PenProtocol.CMD_XFER_START, PenProtocol.PKT_RESPONSE,
                PenProtocol.tlv(PenProtocol.TX_RESULT, new byte[] {(byte) result}));
        if (result != PenProtocol.RESULT_OK) return;
        sending = found;
        sent = offset;
        frame(PenProtocol.CMD_XFER_META, PenProtocol.PKT_NOTIFY,
                PenProtocol.tlv(PenProtocol.TX_NAME, name.getBytes(StandardCharsets.UTF_8)),
                PenProtocol.tlv(PenProtocol.TX_SIZE, PenProtocol.beU32(found.raw.length)),
                PenProtocol.tlv(PenProtocol.TX_DURATION, PenProtocol.beU32(found.durationMs)),
                PenProtocol.tlv(PenProtocol.TX_MODE, new byte[] {0}));
        nextChunk();
    }

    /** Sends the next chunk of the transfer, or END once everything sent was acknowledged. */
    private void nextChunk() {
        Recording r = sending;
        if (sent >= r.raw.length) {
            sending = null;
            end(r.name, r.raw.length, r.durationMs);
            return;
        }
        int n = (int) Math.min(PenProtocol.XFER_CHUNK, r.raw.length - sent);
        notify(data, java.util.Arrays.copyOfRange(r.raw, (int) sent, (int) sent + n));
        sent += n;
    }

    private void end(String name, long size, long durationMs) {
        frame(PenProtocol.CMD_XFER_END, PenProtocol.PKT_NOTIFY,
                PenProtocol.tlv(PenProtocol.TX_NAME, name.getBytes(StandardCharsets.UTF_8)),
                PenProtocol.tlv(PenProtocol.TX_RESULT, new byte[] {0}),
                PenProtocol.tlv(PenProtocol.TX_SIZE, PenProtocol.beU32(size)),
                PenProtocol.tlv(PenProtocol.TX_DURATION, PenProtocol.beU32(durationMs)));
    }

    /** Streams ms of the live recording, one packet each 20 ms, starting it if need be. */
    public void live(long ms) {
        thread.execute(() -> {
            startLive();
            for (long t = 0; t < ms && liveAt < livePackets.size(); t += 20) {
                notify(data, layout(List.of(livePackets.get(liveAt++))));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }

    /** Finishes the live recording: the rest goes out at once, then END; the pen then holds it. */
    public void push() {
        thread.execute(() -> {
            startLive();
            while (liveAt < livePackets.size()) notify(data, layout(List.of(livePackets.get(liveAt++))));
            byte[] raw = layout(livePackets);
            long ms = livePackets.size() * 20L;
            end(liveName, raw.length, ms);
            synchronized (recordings) {
                recordings.add(new Recording(liveName, raw, ms));
            }
            livePackets = null;
        });
    }

    private void startLive() {
        if (livePackets != null) return;
        livePackets = new ArrayList<>();
        try {
            encode(liveWav, livePackets);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        liveAt = 0;
        liveName = String.format("REC%04d.bin", recordings.size() + 1);
        frame(PenProtocol.CMD_XFER_META, PenProtocol.PKT_NOTIFY,
                PenProtocol.tlv(PenProtocol.TX_NAME, liveName.getBytes(StandardCharsets.UTF_8)),
                PenProtocol.tlv(PenProtocol.TX_MODE, new byte[] {1}),
                PenProtocol.tlv(PenProtocol.TX_KIND, new byte[0]));
    }

    private void frame(int cmdType, int pktType, byte[]... tlvs) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] t : tlvs) body.writeBytes(t);
        notify(cmd, PenProtocol.buildFrame(0, cmdType, body.toByteArray(), 1, pktType));
    }

    /** Sends bytes as notifications of at most NOTIFY_MAX bytes, while the phone is connected. */
    private void notify(BluetoothGattCharacteristic c, byte[] bytes) {
        BluetoothGatt g = gatt;
        // Notifications go out as soon as the phone is connected, whether or not it enabled them
        // through the 0x2902 descriptor; a BLE peripheral sends notifications only after the
        // client has written that descriptor.
        if (g == null || !shadowOf(g).isConnected() || shadowOf(g).isClosed()) return;
        for (int at = 0; at < bytes.length; at += NOTIFY_MAX) {
            byte[] part = java.util.Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + NOTIFY_MAX));
            shadowOf(g).getGattCallback().onCharacteristicChanged(g, c, part);
        }
    }

    /** The pen's raw layout: [length u16 BE][packet] after one another. */
    static byte[] layout(List<byte[]> packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : packets) {
            out.write(p.length >> 8);
            out.write(p.length & 0xFF);
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    /** Encodes a WAV file as 20 ms Opus packets at 16 kHz mono; returns its length in ms. */
    static long encode(String wav, List<byte[]> packets) throws IOException {
        short[] pcm = readWav(Path.of(wav));
        try {
            OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setBitrate(24000);
            byte[] out = new byte[1275];
            for (int at = 0; at < pcm.length; at += FRAME) {
                short[] frame = java.util.Arrays.copyOfRange(pcm, at, at + FRAME);
                int n = encoder.encode(frame, 0, FRAME, out, 0, out.length);
                packets.add(java.util.Arrays.copyOf(out, n));
            }
        } catch (io.github.jaredmdobson.concentus.OpusException e) {
            throw new IOException(e);
        }
        return pcm.length * 1000L / 16000;
    }

    /** A 16-bit PCM WAV file as 16 kHz mono samples (channels averaged, rate changed linearly). */
    static short[] readWav(Path path) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(path)).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0;
        int rate = 0;
        int bits = 0;
        b.position(12);
        while (b.remaining() >= 8) {
            String id = new String(new byte[] {b.get(), b.get(), b.get(), b.get()}, StandardCharsets.US_ASCII);
            int size = b.getInt();
            int next = b.position() + size + (size & 1);
            if (id.equals("fmt ")) {
                b.getShort();
                channels = b.getShort();
                rate = b.getInt();
                b.position(b.position() + 6);
                bits = b.getShort();
            } else if (id.equals("data")) {
                if (bits != 16 || channels < 1) throw new IOException(path + ": only 16-bit PCM WAV");
                int frames = Math.min(size, b.remaining()) / (2 * channels);
                double[] mono = new double[frames];
                for (int i = 0; i < frames; i++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) sum += b.getShort();
                    mono[i] = (double) sum / channels;
                }
                int outLen = (int) ((long) frames * 16000 / rate);
                short[] out = new short[outLen];
                for (int i = 0; i < outLen; i++) {
                    double src = (double) i * rate / 16000;
                    int j = (int) src;
                    double frac = src - j;
                    double v = mono[Math.min(j, frames - 1)] * (1 - frac) + mono[Math.min(j + 1, frames - 1)] * frac;
                    out[i] = (short) Math.round(v);
                }
                return out;
            }
            b.position(Math.min(next, b.limit()));
        }
        throw new IOException(path + ": no WAV data");
    }
}
