package com.jalmera.app;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Transport boundary between the app and the pen connection: scanning,
 * connecting, status queries, listing and pulling recordings.
 */
public interface PenTransport {
    interface Listener {
        void onConnectionState(String state, String address);

        void onScanResult(String id, String name, int rssi);

        /**
         * count may differ from entries.size(); both are passed as reported.
         */
        void onEntries(List<PenProtocol.Entry> entries, int count);

        /**
         * realtime marks the live stream, not a pulled recording; total is the declared size, zero when
         * none was declared.
         */
        void onTransferProgress(String name, long received, long total, boolean realtime,
                String kind);

        void onTransferDone(String name, File file, long size, long durationMs,
                boolean realtime, String kind);

        void onTransferFailed(String name, String reason, boolean realtime);

        void onError(String message);

        /** Realtime audio bytes. Default keeps listeners that ignore it source-compatible. */
        default void onRealtimeAudio(byte[] opusPacket) { }
    }

    final class Status {
        public final int state;
        public final int pendingCount;
        public final long pendingBytes;
        public final String ip;
        // -1 when not reported.
        public final int batteryPercent;
        // -1 storage / empty identity when not reported.
        public final long storageFreeBytes;
        public final long storageTotalBytes;
        public final String serialNumber;
        public final String firmwareVersion;

        public Status(int state, int pendingCount, long pendingBytes, String ip) {
            // The short form marks battery and storage as unreported (-1) and identity strings as
            // empty.
            this(state, pendingCount, pendingBytes, ip, -1, -1L, -1L, "", "");
        }

        public Status(int state, int pendingCount, long pendingBytes, String ip,
                      int batteryPercent, long storageFreeBytes, long storageTotalBytes,
                      String serialNumber, String firmwareVersion) {
            this.state = state;
            this.pendingCount = pendingCount;
            this.pendingBytes = pendingBytes;
            // Null strings are normalised to empty so readers need no null checks.
            this.ip = ip == null ? "" : ip;
            this.batteryPercent = batteryPercent;
            this.storageFreeBytes = storageFreeBytes;
            this.storageTotalBytes = storageTotalBytes;
            this.serialNumber = serialNumber == null ? "" : serialNumber;
            this.firmwareVersion = firmwareVersion == null ? "" : firmwareVersion;
        }
    }

    void startScan(long timeoutMs);

    void stopScan();

    void connect(String address);

    void disconnect();

    boolean isReady();

    Status queryStatus() throws IOException;

    List<PenProtocol.Entry> list() throws IOException;

    /**
     * Returns the local file holding the pulled recording; failures surface as IOException.
     */
    File pull(String filename, PenProtocol.Entry entry) throws IOException;

    void shutdown();
}
