package com.jalmera.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** The pen's Bluetooth LE transport. */
final class PenBleClient implements PenTransport {
    private final Context context;
    private final Listener listener;

    PenBleClient(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override public void startScan(long timeoutMs) { }
    @Override public void stopScan() { }
    @Override public void connect(String address) { }
    @Override public void disconnect() { }
    @Override public boolean isReady() { return false; }
    @Override public Status queryStatus() throws IOException { throw new IOException("not connected"); }
    @Override public List<PenProtocol.Entry> list() throws IOException { throw new IOException("not connected"); }
    @Override public File pull(String filename, PenProtocol.Entry entry) throws IOException { throw new IOException("not connected"); }
    @Override public void shutdown() { }
}
