package com.jalmera.app;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Protocol state machine for one pen→phone file transfer: META opens the
 * destination file, DATA payloads are written and acked cumulatively, END
 * checks completeness and finalizes.
 *
 * The machine never assumes a per-payload size: it writes whatever payload it
 * is handed and acks cumulative progress every 4096 bytes (or on reaching the
 * declared size).
 */
public final class PenTransferMachine {

    /** Side-effects the machine cannot do itself (the ack write + UI). */
    public interface Events {
        /** Send an ack with the cumulative byte count received. */
        void sendAck(long clientWritten);
        /** Periodic progress for UI/state. */
        void onProgress(String name, long received, long declared, String kind);
        /** Transfer finished cleanly; file holds the payload. */
        void onDone(String name, File file, long declared, long durationMs, String kind);
        /** Transfer failed (incomplete, stream mismatch, I/O, or external failure). */
        void onFailed(String name, String reason);
    }

    private final String name;
    private final boolean realtime;
    private final File file;
    private final Events events;

    private final long resumeFrom;
    private long received;
    private long declaredSize;
    private long durationMs;
    private String kind = "";
    private long ackTarget;

    private volatile OutputStream sink;
    private volatile long lastByteAtMs;
    private boolean done;
    private String failure;
    private final Object doneLock = new Object();

    public PenTransferMachine(String name, File destination, long resumeFrom,
                              long declaredSize, long durationMs, Events events,
                              boolean realtime) {
        this.name = name;
        this.file = destination;
        this.resumeFrom = resumeFrom;
        this.declaredSize = declaredSize;
        this.durationMs = durationMs;
        this.events = events;
        this.realtime = realtime;
        this.received = resumeFrom;
        // The first cumulative ack fires once 4096 bytes past the resume offset have arrived;
        // resuming at 10000 first acks at 14096 or more.
        this.ackTarget = resumeFrom + PenProtocol.XFER_CHUNK;
        this.lastByteAtMs = System.currentTimeMillis();
    }

    /** Non-realtime (archive pull). */
    public PenTransferMachine(String name, File destination, long resumeFrom,
                              long declaredSize, long durationMs, Events events) {
        this(name, destination, resumeFrom, declaredSize, durationMs, events, false);
    }

    public String name() { return name; }

    /** True when this machine sinks a realtime stream rather than a stored file. */
    public boolean isRealtime() { return realtime; }

    public File file() { return file; }

    public long received() { return received; }

    public long declaredSize() { return declaredSize; }

    public boolean isDone() {
        synchronized (doneLock) { return done; }
    }

    public String failure() {
        synchronized (doneLock) { return failure; }
    }

    public long lastByteAtMs() { return lastByteAtMs; }

    /** Monitor notified when the transfer finishes. */
    public Object doneLock() { return doneLock; }

    /**
     * META received: open the sink. Resume (append) happens only for a
     * non-realtime transfer whose existing file length equals the requested
     * resume offset; otherwise the file is rewritten from the start.
     */
    public void onMeta(PenProtocol.Frame meta) {
        if (isDone()) return;
        long size = meta.u32(PenProtocol.TX_SIZE);
        // A zero size in META keeps the size given at construction rather than clearing it.
        if (size > 0) declaredSize = size;
        if (meta.has(PenProtocol.TX_KIND)) kind = meta.text(PenProtocol.TX_KIND);
        // The stream family in META must match what this machine was created for.
        boolean metaRealtime = meta.u8(PenProtocol.TX_MODE, 0) != 0;
        if (metaRealtime != realtime) {
            finish(realtime ? "收到的不是实时流"
                            : "录音卡片正在录音，已暂停同步");
            return;
        }
        try {
            boolean resume = !realtime
                    && resumeFrom > 0 && file.length() == resumeFrom;
            // When the existing file length differs from the resume offset, the count and the first
            // ack target restart at zero so acks match what the freshly truncated file holds.
            if (!resume) {
                received = 0;
                ackTarget = PenProtocol.XFER_CHUNK;
            }
            // Append mode is exactly the resume flag, so a rewrite truncates whatever was already
            // on disk.
            sink = new BufferedOutputStream(new FileOutputStream(file, resume), 65536);
        } catch (IOException e) {
            finish("无法写入本机存储");
        }
    }

    /** Optional read-only tap over incoming bytes. */
    public interface Tap { void onBytes(byte[] data); }
    private volatile Tap tap;

    public void setTap(Tap tap) { this.tap = tap; }

    /** DATA payload: write it, ack cumulative progress. Any length is accepted. */
    public void onData(byte[] data) {
        // The stream is read once into a local because finish() can null it from another thread; a
        // null stream means META has not opened it yet or the transfer has ended.
        OutputStream out = sink;
        if (out == null || data == null || data.length == 0) return;
        Tap t = tap;
        if (t != null) {
            // Tap failures are swallowed so a faulty observer cannot abort the file write.
            try { t.onBytes(data); } catch (Throwable ignore) { }
        }
        try {
            out.write(data);
        } catch (IOException e) {
            finish("写入本机存储失败");
            return;
        }
        received += data.length;
        lastByteAtMs = System.currentTimeMillis();
        // With no declared size (zero) the first test is always true, so every payload is acked.
        if (received >= declaredSize || received >= ackTarget) {
            // Never ack beyond the declared size.
            long clientWritten = declaredSize > 0
                    ? Math.min(received, declaredSize) : received;
            // The next target is relative to the actual count, not the old target: after a
            // 6000-byte payload taking received to 6000, the next ack comes at 10096 or more.
            ackTarget = received + PenProtocol.XFER_CHUNK;
            events.sendAck(clientWritten);
            events.onProgress(name, clientWritten, declaredSize, kind);
        }
    }

    /**
     * END: finalize. Succeeds only when the pen reports result 0 and the
     * received byte count covers the declared size (or no size was declared).
     */
    public void onEnd(PenProtocol.Frame endFrame) {
        if (isDone()) return;
        // A missing result byte reads as -1, which counts as failure.
        int result = endFrame.u8(PenProtocol.TX_RESULT, -1);
        long endSize = endFrame.u32(PenProtocol.TX_SIZE);
        if (endSize > 0) declaredSize = endSize;
        // Buffered bytes are flushed and the file closed before deciding, so onDone never sees a
        // partly flushed file; a flush or close that fails ends the transfer as a write failure.
        if (!flushQuietly()) {
            finish("写入本机存储失败");
        } else if (result == PenProtocol.RESULT_OK && (declaredSize == 0 || received >= declaredSize)) {
            finish(null);
        } else {
            finish("传输未完成（收到 " + received + "B / 声明 " + declaredSize + "B，result=" + result + "）");
        }
    }

    /** Transfer-layer failure with no pen cooperation (timeout/disconnect). */
    public void fail(String reason) { finish(reason); }

    private void finish(String err) {
        synchronized (doneLock) {
            // Only the first outcome wins; later END frames, write errors or fail() calls are
            // ignored, and callbacks fire at most once.
            if (done) return;
            done = true;
            failure = err;
            // Wakes threads blocked on doneLock() waiting for the transfer to end.
            doneLock.notifyAll();
        }
        // Callbacks run outside the lock so a listener that re-enters isDone() or failure() cannot
        // deadlock.
        flushQuietly();
        if (err == null) events.onDone(name, file, declaredSize, durationMs, kind);
        else events.onFailed(name, err);
    }

    /** Returns false when the buffered bytes could not be flushed or the file closed. */
    private boolean flushQuietly() {
        OutputStream out = sink;
        // The field is cleared before closing so concurrent onData() calls stop writing to a
        // stream being closed.
        sink = null;
        boolean ok = true;
        if (out != null) {
            try { out.flush(); } catch (IOException e) { ok = false; }
            try { out.close(); } catch (IOException e) { ok = false; }
        }
        return ok;
    }
}
