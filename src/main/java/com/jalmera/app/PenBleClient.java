/*
 * Drives a Bluetooth LE connection to the pen through a fixed sequence of callbacks. The sequence
 * runs from connect to service discovery, an MTU request, and notification setup on the data
 * characteristic and then the command characteristic, after which the client is ready. Only then
 * do request-based calls such as queryStatus, list and pull work. Writes go one at a time through
 * a single-permit semaphore that the write callback releases, and each reply is matched to its
 * request by command number. Incoming notifications are copied and handled in order on one
 * executor thread, which also runs the scan and connect timeouts. closed tears everything down
 * once per connection and fails every waiter.
 */
package com.jalmera.app;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The pen's Bluetooth LE transport on the platform's BluetoothLeScanner and BluetoothGatt.
 *
 * <p>Commands are PenProtocol frames written to the command characteristic; the pen answers with
 * frames notified on the same characteristic, split across notifications and reassembled here by
 * the length in each frame's 8-byte header. File bytes (a pulled recording, or the live stream
 * the pen starts with a realtime META) arrive as plain notifications on the data characteristic
 * and go to a {@link PenTransferMachine}. Incoming data is handled on one thread of its own; the
 * blocking calls wait at most their timeouts and throw IOException on failure.
 */
@SuppressLint("MissingPermission")
final class PenBleClient implements PenTransport {
    /**
     * The channel number put in every outgoing command frame.
     */
    static final int CHANNEL = 0;
    static final long CONNECT_TIMEOUT_MS = 15_000;
    static final long REPLY_TIMEOUT_MS = 5_000;
    /**
     * The longest a pull may go without receiving a file byte before it is declared timed out.
     */
    static final long IDLE_TIMEOUT_MS = 10_000;
    /**
     * The MTU asked for after service discovery; the setup continues whatever MTU the pen agrees
     * to.
     */
    private static final int MTU = 247;
    private static final UUID SVC = UUID.fromString(PenProtocol.SVC_UUID);
    private static final UUID DATA = UUID.fromString(PenProtocol.DATA_UUID);
    private static final UUID CMD = UUID.fromString(PenProtocol.CMD_UUID);
    /**
     * The standard Client Characteristic Configuration descriptor, which is written to turn
     * notifications on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Listener listener;
    /**
     * A single thread, so notification handling, frame reassembly and scheduled timeouts never run
     * at the same time.
     */
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor(
            runnable -> new Thread(runnable, "JalmeRaPenBle"));
    /**
     * One permit, so only one characteristic write is in flight; onCharacteristicWrite gives it
     * back.
     */
    private final Semaphore writeSlot = new Semaphore(1);
    /**
     * Pending replies keyed by command number, so there is at most one waiter per command.
     */
    private final Map<Integer, CompletableFuture<PenProtocol.Frame>> replies = new ConcurrentHashMap<>();
    // Touched on the io thread only.
    private final ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();
    /**
     * Holds a partial length-prefixed live packet until the rest of it arrives.
     */
    private final ByteArrayOutputStream liveBuffer = new ByteArrayOutputStream();
    /**
     * Local folder for pulled and live recording files.
     */
    private final File dir;

    private ScanCallback scanCallback;
    private ScheduledFuture<?> scanStop;
    private ScheduledFuture<?> connectTimeout;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic cmdChar;
    private volatile BluetoothGattCharacteristic dataChar;
    /**
     * The last address passed to connect; it is still used in the "disconnected" report after gatt
     * is cleared.
     */
    private volatile String address = "";
    private volatile boolean ready;
    /**
     * The pull in progress, and the live recording; incoming data and END frames are routed
     * between these two.
     */
    private volatile PenTransferMachine pulling;
    private volatile PenTransferMachine live;

    PenBleClient(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.dir = new File(context.getFilesDir(), "pen-pull");
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    @Override
    public synchronized void startScan(long timeoutMs) {
        BluetoothAdapter adapter = adapter();
        // A missing or disabled adapter yields no scanner and is reported as an error instead of
        // scanning.
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.onError("蓝牙未开启");
            return;
        }
        // Stops a scan already running, so only one callback and one stop timer exist at a time.
        stopScan();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                report(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) report(result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                listener.onError("扫描失败 " + errorCode);
            }
        };
        try {
            // No platform filter: a pen matches by its advertised service or by its name prefix,
            // and a name prefix cannot be put in a ScanFilter.
            scanner.startScan(null, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        } catch (SecurityException e) {
            scanCallback = null;
            listener.onError("需要蓝牙权限");
            return;
        }
        // The scan stops by itself after timeoutMs; a later stopScan cancels this timer.
        scanStop = io.schedule(this::stopScan, timeoutMs, TimeUnit.MILLISECONDS);
    }

    private void report(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        String name = record == null ? null : record.getDeviceName();
        if (name == null) name = device.getName();
        List<ParcelUuid> uuids = record == null ? null : record.getServiceUuids();
        // A device counts as a pen when it advertises the pen service UUID or its name starts with
        // the pen prefix.
        boolean pen = (uuids != null && uuids.contains(ParcelUuid.fromString(PenProtocol.ADV_SVC_UUID)))
                || (name != null && name.startsWith(PenProtocol.ADV_NAME_PREFIX));
        if (pen) listener.onScanResult(device.getAddress(), name == null ? "" : name, result.getRssi());
    }

    @Override
    public synchronized void stopScan() {
        if (scanStop != null) scanStop.cancel(false);
        scanStop = null;
        BluetoothAdapter adapter = adapter();
        if (scanCallback != null && adapter != null && adapter.getBluetoothLeScanner() != null) {
            try {
                adapter.getBluetoothLeScanner().stopScan(scanCallback);
            } catch (SecurityException | IllegalStateException ignored) {
                // The scan ends with the adapter or the permission anyway.
            }
        }
        scanCallback = null;
    }

    @Override
    public void connect(String address) {
        // Any scan and any previous connection are ended first, so at most one GATT connection
        // exists.
        stopScan();
        disconnect();
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) {
            listener.onError("蓝牙未开启");
            listener.onConnectionState("disconnected", address);
            return;
        }
        this.address = address;
        listener.onConnectionState("connecting", address);
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            // Held while connecting, so a callback arriving first waits until gatt is set.
            synchronized (this) {
                // The same lock guards the check in closed and becomeReady, so a callback for this
                // connection cannot run them before gatt holds it.
                gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            }
        } catch (IllegalArgumentException | SecurityException e) {
            listener.onError("连接失败：" + e.getMessage());
            listener.onConnectionState("disconnected", address);
            return;
        }
        // The timeout acts only on this attempt; if a newer connect has replaced gatt or setup
        // finished, it does nothing.
        final BluetoothGatt attempt = gatt;
        connectTimeout = io.schedule(() -> {
            if (gatt == attempt && !ready) {
                listener.onError("连接超时");
                disconnect();
            }
        }, CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void disconnect() {
        BluetoothGatt current = gatt;
        if (current == null) return;
        try {
            current.disconnect();
        } catch (SecurityException ignored) {
            // Closed below either way.
        }
        // Cleanup runs right away instead of waiting for the disconnect callback; that later
        // callback finds gatt changed and returns.
        closed(current, null);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    /** Ends the connection once: fails whatever waits on it and reports "disconnected". */
    private void closed(BluetoothGatt which, String error) {
        synchronized (this) {
            // Comparing and clearing gatt under the lock makes only the first caller for a given
            // connection do the teardown.
            if (gatt != which || which == null) return;
            gatt = null;
        }
        ready = false;
        cmdChar = null;
        dataChar = null;
        if (connectTimeout != null) connectTimeout.cancel(false);
        try {
            which.close();
        } catch (SecurityException ignored) {
            // Nothing more to release.
        }
        IOException gone = new IOException("连接已断开");
        // Every request still waiting gets the disconnect error at once instead of running into
        // its timeout.
        replies.values().forEach(reply -> reply.completeExceptionally(gone));
        PenTransferMachine m = pulling;
        if (m != null) m.fail(gone.getMessage());
        m = live;
        if (m != null) m.fail(gone.getMessage());
        if (error != null) listener.onError(error);
        listener.onConnectionState("disconnected", address);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A connect that reports any status other than success is not followed up; only a
            // later disconnected state closes it.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // discoverServices returning false means discovery never started, so no
                // onServicesDiscovered will come.
                if (!g.discoverServices()) closed(g, "无法读取录音卡片服务");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A clean disconnect reports no error; any other status is shown together with the
                // status code.
                closed(g, status == BluetoothGatt.GATT_SUCCESS ? null : "连接失败（" + status + "）");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Both the data and the command characteristic must exist under the pen service,
            // otherwise the device is rejected.
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(SVC) : null;
            if (service == null || service.getCharacteristic(DATA) == null || service.getCharacteristic(CMD) == null) {
                g.disconnect();
                closed(g, "不是录音卡片");
                return;
            }
            dataChar = service.getCharacteristic(DATA);
            cmdChar = service.getCharacteristic(CMD);
            // If the MTU request cannot start, no onMtuChanged will follow, so subscribing starts
            // here instead.
            if (!g.requestMtu(MTU)) subscribe(g, dataChar);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // Subscribes whatever the status, so a refused MTU still lets setup go on.
            subscribe(g, dataChar);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            // Descriptor writes complete data first, then command; the command one finishing ends
            // the setup.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                g.disconnect();
                closed(g, "无法订阅录音卡片通知");
            } else if (characteristic == dataChar) {
                subscribe(g, cmdChar);
            } else if (characteristic == cmdChar) {
                becomeReady(g);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Releases the write permit whatever the status, so the next write can go.
            writeSlot.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            received(characteristic.getUuid(), value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Before Android 13 the value travels on the characteristic.
            received(characteristic.getUuid(), characteristic.getValue());
        }
    };

    /** Turns on notifications for one characteristic; onDescriptorWrite moves on to the next. */
    @SuppressWarnings("deprecation")
    private void subscribe(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        // Without local notification enabling, replies would never arrive, so the connection is
        // dropped.
        if (characteristic == null || !g.setCharacteristicNotification(characteristic, true)) {
            g.disconnect();
            closed(g, "无法订阅录音卡片通知");
            return;
        }
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
        // A characteristic with no CCCD needs no descriptor write, so the next step is taken here
        // directly.
        if (cccd == null) {
            if (characteristic == dataChar) subscribe(g, cmdChar);
            else becomeReady(g);
            return;
        }
        byte[] on = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        // From Android 13 the value is passed to writeDescriptor; before that it is set on the
        // descriptor first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(cccd, on);
        } else {
            cccd.setValue(on);
            g.writeDescriptor(cccd);
        }
    }

    private void becomeReady(BluetoothGatt g) {
        synchronized (this) {
            // A late descriptor callback from a connection that has since been replaced is
            // ignored.
            if (gatt != g) return;
        }
        if (connectTimeout != null) connectTimeout.cancel(false);
        ready = true;
        listener.onConnectionState("ready", address);
    }

    private void received(UUID uuid, byte[] value) {
        if (value == null || value.length == 0) return;
        // The copy keeps the bytes fixed while the task waits on the io thread.
        byte[] copy = value.clone();
        io.execute(() -> {
            if (DATA.equals(uuid)) {
                // File bytes go to an unfinished live transfer first, otherwise to the pull.
                PenTransferMachine m = live != null && !live.isDone() ? live : pulling;
                if (m != null) m.onData(copy);
            } else if (CMD.equals(uuid)) {
                frameBuffer.write(copy, 0, copy.length);
                // One notification can finish several frames, or none, so frames are taken off
                // until the buffer holds less than a whole one.
                for (byte[] frame = nextFrame(); frame != null; frame = nextFrame()) {
                    onFrame(PenProtocol.parseFrame(frame));
                }
            }
        });
    }

    /** Takes one whole frame (header + body) off the front of the buffer, or null if incomplete. */
    private byte[] nextFrame() {
        byte[] buf = frameBuffer.toByteArray();
        if (buf.length < 8) return null;
        // The body length is the top 12 bits of the little-endian value in bytes 6 and 7. Example:
        // 0x30 then 0x01 gives 0x0130, shifted right by 4 this is 19, so the frame is 27 bytes.
        int bodyLen = (((buf[6] & 0xFF) | ((buf[7] & 0xFF) << 8)) >> 4) & 0xFFF;
        if (buf.length < 8 + bodyLen) return null;
        byte[] frame = new byte[8 + bodyLen];
        System.arraycopy(buf, 0, frame, 0, frame.length);
        // The buffer is rebuilt with only the bytes after this frame, which keeps the start of the
        // next frame.
        frameBuffer.reset();
        frameBuffer.write(buf, frame.length, buf.length - frame.length);
        return frame;
    }

    private void onFrame(PenProtocol.Frame frame) {
        if (frame.cmd == PenProtocol.CMD_XFER_META) {
            // A nonzero TX_MODE marks the META as the start of the pen's live stream.
            boolean realtime = frame.u8(PenProtocol.TX_MODE, 0) != 0;
            PenTransferMachine m = pulling;
            // A pull waiting for its META takes this one; the machine itself rejects a realtime
            // stream arriving in its place.
            if (m != null && !m.isDone()) m.onMeta(frame);
            if (realtime) startLive(frame);
        } else if (frame.cmd == PenProtocol.CMD_XFER_END) {
            PenTransferMachine m = live;
            // An END goes to the live transfer only when that transfer is unfinished and the names
            // match; otherwise it goes to the pull.
            if (m == null || m.isDone() || !m.name().equals(liveName(frame))) m = pulling;
            if (m != null) m.onEnd(frame);
        } else {
            // Any other frame answers a request and completes the waiter for that command, if one
            // exists; frames nobody waits for are dropped.
            CompletableFuture<PenProtocol.Frame> reply = replies.remove(frame.cmd);
            if (reply != null) reply.complete(frame);
        }
    }

    private static String liveName(PenProtocol.Frame frame) {
        String name = frame.text(PenProtocol.TX_NAME);
        // An unsafe or missing name falls back to "live", because the name becomes part of a local
        // file name.
        return PenProtocol.isSafeEntryName(name) ? name : "live";
    }

    /** The pen started recording: its live stream becomes a realtime transfer. */
    private void startLive(PenProtocol.Frame meta) {
        PenTransferMachine old = live;
        // A new live stream ends the previous one as failed instead of leaving it open.
        if (old != null) old.fail("实时录音中断");
        String name = liveName(meta);
        dir.mkdirs();
        // Starts at offset 0, with the declared size and duration from the META, and its events
        // marked realtime.
        PenTransferMachine m = new PenTransferMachine(name, new File(dir, "live-" + name + ".raw"), 0,
                meta.u32(PenProtocol.TX_SIZE), meta.u32(PenProtocol.TX_DURATION), events(true), true);
        liveBuffer.reset();
        // The tap gets the raw live bytes, which are cut into Opus packets for realtime playback.
        m.setTap(this::splitPackets);
        live = m;
        // The machine is stored in live before it gets its META, so data arriving next is routed
        // to it.
        m.onMeta(meta);
    }

    /** The live bytes are [length u16 BE][Opus packet] records (see PenOggOpus); each whole packet goes on. */
    private void splitPackets(byte[] data) {
        liveBuffer.write(data, 0, data.length);
        byte[] buf = liveBuffer.toByteArray();
        int at = 0;
        while (at + 2 <= buf.length) {
            // Example: the bytes 00 03 a b c 00 05 d give a 3-byte packet; the next one needs 5
            // bytes but only 1 is there, so the last 3 bytes wait for more.
            int len = ((buf[at] & 0xFF) << 8) | (buf[at + 1] & 0xFF);
            if (at + 2 + len > buf.length) break;
            byte[] packet = new byte[len];
            System.arraycopy(buf, at + 2, packet, 0, len);
            listener.onRealtimeAudio(packet);
            at += 2 + len;
        }
        // Keeps only the unfinished tail, starting at the first incomplete record.
        liveBuffer.reset();
        liveBuffer.write(buf, at, buf.length - at);
    }

    private PenTransferMachine.Events events(boolean realtime) {
        return new PenTransferMachine.Events() {
            @Override
            public void sendAck(long clientWritten) {
                try {
                    write(PenProtocol.buildXferAck(CHANNEL, clientWritten));
                } catch (IOException e) {
                    listener.onError(e.getMessage());
                }
            }

            @Override
            public void onProgress(String name, long received, long declared, String kind) {
                listener.onTransferProgress(name, received, declared, realtime, kind);
            }

            @Override
            public void onDone(String name, File file, long declared, long durationMs, String kind) {
                // When the pen declared no size, the size of the local file is reported instead.
                listener.onTransferDone(name, file, declared > 0 ? declared : file.length(), durationMs, realtime, kind);
            }

            @Override
            public void onFailed(String name, String reason) {
                listener.onTransferFailed(name, reason, realtime);
            }
        };
    }

    @SuppressWarnings("deprecation")
    private void write(byte[] frame) throws IOException {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = cmdChar;
        if (g == null || c == null) throw new IOException("录音卡片未连接");
        try {
            // Waits for the previous write's callback to release the permit; if it does not come
            // in time, the write fails.
            if (!writeSlot.tryAcquire(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)) throw new IOException("写入超时");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("写入被中断");
        }
        boolean started;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = g.writeCharacteristic(c, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                        == BluetoothGatt.GATT_SUCCESS;
            } else {
                c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                c.setValue(frame);
                started = g.writeCharacteristic(c);
            }
        } catch (SecurityException e) {
            started = false;
        }
        // A write that never started gets no callback, so the permit is given back here.
        if (!started) {
            writeSlot.release();
            throw new IOException("写入失败");
        }
    }

    /** Writes a request and waits for the pen's frame answering it. */
    private PenProtocol.Frame request(int cmd, byte[] frame) throws IOException {
        if (!ready) throw new IOException("录音卡片未连接");
        CompletableFuture<PenProtocol.Frame> reply = new CompletableFuture<>();
        // The waiter is registered before writing, so a reply arriving at once is not missed.
        replies.put(cmd, reply);
        try {
            write(frame);
            return reply.get(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new IOException("录音卡片无应答");
        } catch (ExecutionException e) {
            // Failures passed by closed arrive wrapped; only their message is passed on.
            throw new IOException(e.getCause().getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("等待被中断");
        } finally {
            // Two-argument remove deletes only this call's own waiter, not one a newer request for
            // the same command has put in.
            replies.remove(cmd, reply);
        }
    }

    @Override
    public Status queryStatus() throws IOException {
        PenProtocol.Frame f = request(PenProtocol.CMD_QUERY_STATUS, PenProtocol.buildQueryStatus(CHANNEL));
        // Missing one-byte fields read as -1, and missing storage fields are -1 too.
        return new Status(f.u8(PenProtocol.ST_STATE, -1),
                (int) f.u32(PenProtocol.ST_PENDING_COUNT), f.u32(PenProtocol.ST_PENDING_BYTES),
                f.text(PenProtocol.ST_IP),
                f.u8(PenProtocol.ST_BATTERY, -1),
                f.has(PenProtocol.ST_STORAGE_FREE) ? f.u32(PenProtocol.ST_STORAGE_FREE) : -1L,
                f.has(PenProtocol.ST_STORAGE_TOTAL) ? f.u32(PenProtocol.ST_STORAGE_TOTAL) : -1L,
                f.text(PenProtocol.ST_SN), f.text(PenProtocol.ST_FIRMWARE));
    }

    @Override
    public List<PenProtocol.Entry> list() throws IOException {
        PenProtocol.Frame f = request(PenProtocol.CMD_LIST, PenProtocol.buildList(CHANNEL));
        List<PenProtocol.Entry> entries = new ArrayList<>();
        // Names become local file names: an unsafe one is left out.
        for (PenProtocol.Entry entry : PenProtocol.parseListEntries(f.body)) {
            if (PenProtocol.isSafeEntryName(entry.name)) entries.add(entry);
        }
        // The pen's own count is used when it sends one, so it can differ from the number of safe
        // entries kept.
        int count = f.has(PenProtocol.TX_COUNT) ? (int) f.u32(PenProtocol.TX_COUNT) : entries.size();
        listener.onEntries(entries, count);
        return entries;
    }

    /** Pulls entry into a local file named filename, resuming from entry.offset when it can. */
    @Override
    public File pull(String filename, PenProtocol.Entry entry) throws IOException {
        if (!PenProtocol.isSafeEntryName(entry.name)) throw new IOException("文件名不安全");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法写入本机存储");
        // An unsafe local name falls back to "pull.raw".
        File file = new File(dir, (PenProtocol.isSafeEntryName(filename) ? filename : "pull") + ".raw");
        PenTransferMachine m = new PenTransferMachine(entry.name, file, entry.offset, entry.size,
                entry.durationMs, events(false));
        // Set before XFER_START is sent, so the META and data that follow find this machine.
        pulling = m;
        try {
            PenProtocol.Frame started = request(PenProtocol.CMD_XFER_START,
                    PenProtocol.buildXferStart(CHANNEL, entry.name, entry.offset));
            int result = started.u8(PenProtocol.TX_RESULT, -1);
            // A rejected start fails the machine before the wait, with the pen's result described.
            if (result != PenProtocol.RESULT_OK) {
                m.fail("无法开始传输：" + PenProtocol.describeStartResult(result));
            }
            synchronized (m.doneLock()) {
                while (!m.isDone()) {
                    // The timeout counts from the last received byte, so a slow but steady
                    // transfer is not cut off.
                    long idle = System.currentTimeMillis() - m.lastByteAtMs();
                    if (idle >= IDLE_TIMEOUT_MS) break;
                    // Waits at most one second per pass. Example: 9400 ms idle leaves 600 ms to
                    // wait.
                    m.doneLock().wait(Math.min(1000, IDLE_TIMEOUT_MS - idle));
                }
            }
            // An idle transfer is failed and the pen is told to abort; an error sending the abort
            // is ignored.
            if (!m.isDone()) {
                m.fail("传输超时");
                try {
                    write(PenProtocol.buildXferAbort(CHANNEL));
                } catch (IOException ignored) {
                    // The transfer has failed already.
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            m.fail("传输被中断");
        } catch (IOException e) {
            m.fail(e.getMessage());
        } finally {
            // Cleared on every path, so later data or END frames do not reach this finished
            // machine.
            pulling = null;
        }
        // Any failure recorded on the machine, whatever its source, is raised to the caller.
        if (m.failure() != null) throw new IOException(m.failure());
        return m.file();
    }

    @Override
    public void shutdown() {
        stopScan();
        disconnect();
        // The executor is stopped last; pending timeouts and queued notifications are dropped, and
        // the client cannot be used again.
        io.shutdownNow();
    }
}
