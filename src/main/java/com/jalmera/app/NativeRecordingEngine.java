/*
 * Records mono 16-bit PCM from the microphone into 30-second segment files that are fsynced as
 * they grow, keeps level and quality statistics, and merges a finished or interrupted session into
 * one audio file. One process-wide instance runs at most one session: start or resumeRecoverable
 * opens an AudioRecord and starts a capture thread that writes to a .tmp segment, renames it when
 * full and appends it to the JSON manifest kept by RecordingSessionStore. The session-changing
 * public methods synchronize on the engine, while the capture thread shares segment state with
 * them through ioLock and parks on pauseLock while paused. Audio focus loss, a noisy-route
 * broadcast and system silencing pause capture, and stop or recover merge the complete segments
 * with WavFinalizer and try AAC encoding, keeping the WAV when no AAC file comes back. Listener
 * callbacks carry live levels, a 16 kHz PCM copy, warnings and state snapshots.
 */
package com.jalmera.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeRecordingEngine {
    /**
     * Rate tried first for new sessions and the fixed output rate of the onPcm16k copy, which
     * emitPcm16k resamples to from whatever rate was captured.
     */
    static final int PREFERRED_SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS = 16;
    /**
     * Bytes per committed segment derive from this; at 16000 Hz mono 16-bit that is 16000 * 1 * 2
     * * 30 = 960000 bytes.
     */
    private static final int SEGMENT_SECONDS = 30;
    /**
     * 33554432 bytes is 32 MiB, handed to RecordingStoragePolicy.evaluate as the free-space
     * threshold on every storage check.
     */
    private static final long MIN_FREE_BYTES = 33554432L;
    /**
     * 3 * 3600 + 1800 = 12600 s of captured audio triggers the one-time near-limit warning;
     * MAX_SESSION_SECONDS is 14400 s, where the capture loop throws MaxDurationReachedException.
     */
    static final long WARN_SESSION_SECONDS = 3 * 3600L + 1800L;
    static final long MAX_SESSION_SECONDS = 4 * 3600L;
    /**
     * Volatile so the double-checked locking in get publishes a fully built engine.
     */
    private static volatile NativeRecordingEngine instance;

    /**
     * Level and PCM callbacks come from the capture thread; warnings and state changes come from
     * whichever thread caused them, including the main executor used by the recording callback, so
     * implementations must not assume a single thread.
     */
    public interface Listener {
        void onLevel(float rms, float peak);
        void onPcm16k(byte[] pcm16k);
        void onWarning(String code, String message);
        void onStateChanged(JSONObject session);
        void onSegmentClosed(JSONObject segment);
        void onFatalError(String code, String message);
    }

    private final Context context;
    private final RecordingSessionStore store;
    private final AudioManager audioManager;
    /**
     * running is true from a successful start until stop, cancel or a capture failure; the capture
     * loop polls both flags without taking any lock.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * ioLock guards the open segment stream, its byte counters and manifest edits against the
     * capture thread; pauseLock only carries wait/notify for the parked capture loop.
     */
    private final Object ioLock = new Object();
    private final Object pauseLock = new Object();
    private AudioRecord audioRecord;
    private Thread thread;
    private JSONObject manifest;
    private FileOutputStream segmentOut;
    private File segmentTmp;
    private int segmentIndex;
    /**
     * segmentBytes restarts at 0 per segment, lastSyncBytes is where it was last fsynced, and
     * totalSamples counts the whole session including samples carried over from recovered
     * segments.
     */
    private long segmentBytes, segmentTargetBytes, lastSyncBytes, totalSamples;
    private long clippedSamples, zeroSamples;
    private double sumSquared;
    private int peakAbs, captureSampleRate, captureSource;
    /**
     * Running frame positions for the 16 kHz resampler, carried across calls so the output stays
     * continuous across read boundaries.
     */
    private long pcmSourceFrames, pcmTargetFrames;
    /**
     * pausedMs sums finished pauses in milliseconds; pausedAt is the start time of the current
     * pause and 0 when not paused.
     */
    private long pausedMs, pausedAt;
    private Throwable fatalError;
    private boolean storageWarningEmitted;
    private volatile boolean maxDurationWarned;
    /**
     * Replaced at every start so gain state never carries over between sessions.
     */
    private AudioQualityProtector qualityProtector = new AudioQualityProtector();
    private boolean audioFocusHeld, noisyReceiverRegistered, recordingCallbackRegistered;
    /**
     * Volatile because status() and the callbacks read these from threads other than the capture
     * thread.
     */
    private volatile float liveRms, livePeak;
    private volatile Listener listener;
    /**
     * Serializes recover calls without blocking the engine lock during the long merge.
     */
    private final Object recoverLock = new Object();

    @SuppressWarnings("deprecation")
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        // Every kind of focus loss, including transient and duckable ones, pauses capture;
        // regaining focus only warns, so the user must resume explicitly.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            pauseForInterruption("AUDIO_FOCUS_LOST", "录音已因通话或其他音频暂停，请确认后继续");
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            warn("AUDIO_FOCUS_GAINED", "音频焦点已恢复，请手动继续录音");
        }
    };

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The platform sends this when audio output is about to switch to the speaker, such as
            // when headphones disconnect.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pauseForInterruption("AUDIO_ROUTE_CHANGED", "耳机已断开，录音已暂停");
            }
        }
    };

    private final AudioManager.AudioRecordingCallback recordingCallback =
            new AudioManager.AudioRecordingCallback() {
                @Override
                public void onRecordingConfigChanged(
                        List<AudioRecordingConfiguration> configs
                ) {
                    // Registered on the main executor, so it ignores callbacks that arrive after
                    // capture stopped, while paused, or once the recorder is gone.
                    if (!running.get() || paused.get() || audioRecord == null) {
                        return;
                    }
                    final int audioSessionId = audioRecord.getAudioSessionId();
                    // Only the configuration belonging to this recorder's audio session matters;
                    // the first silenced match pauses capture and ends the scan.
                    for (AudioRecordingConfiguration config : configs) {
                        if (config.getClientAudioSessionId() == audioSessionId
                                && config.isClientSilenced()) {
                            pauseForInterruption(
                                    "CAPTURE_SILENCED",
                                    "系统已暂停收音，中断前内容已保存，请点继续恢复"
                            );
                            return;
                        }
                    }
                }
            };

    /**
     * Maps a capture-loop failure to the stored reason code: the two engine exceptions get their
     * own codes and any other throwable becomes CAPTURE_FAILED.
     */
    static String interruptReasonCode(Throwable error) {
        if (error instanceof MaxDurationReachedException) return "MAX_DURATION_REACHED";
        return error instanceof LowStorageException
                ? "LOW_STORAGE_BLOCKED"
                : "CAPTURE_FAILED";
    }

    /**
     * Low storage leaves the session in paused_storage; the duration limit and every other failure
     * mark it interrupted.
     */
    static String interruptState(Throwable error) {
        return error instanceof LowStorageException ? "paused_storage" : "interrupted";
    }

    /**
     * Only failures other than low storage and the duration limit are also sent to onFatalError.
     */
    static boolean isFatalInterrupt(Throwable error) {
        return !(error instanceof LowStorageException)
                && !(error instanceof MaxDurationReachedException);
    }

    /**
     * Lazy double-checked singleton; it keeps the application context so the engine never holds an
     * Activity.
     */
    public static NativeRecordingEngine get(Context context) {
        if (instance == null) {
            synchronized (NativeRecordingEngine.class) {
                if (instance == null) {
                    instance = new NativeRecordingEngine(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private NativeRecordingEngine(Context context) {
        this.context = context;
        this.store = new RecordingSessionStore(context);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Asks the store to clean up uploaded sessions older than 24 * 60 * 60 * 1000 = 86400000
        // ms each time the singleton is built.
        store.cleanupUploadedOlderThan(24L * 60L * 60L * 1000L);
    }

    public void setListener(Listener listener) { this.listener = listener; }

    /**
     * Starts a brand-new session; throws if one is already running or the microphone permission is
     * missing.
     */
    public synchronized JSONObject start() throws Exception {
        return startSession(null);
    }

    /**
     * Continues an existing session under the same id, appending new segments after its complete
     * ones.
     */
    public synchronized JSONObject resumeRecoverable(String id) throws Exception {
        if (id == null || id.isEmpty()) throw new IllegalArgumentException("session id required");
        return startSession(id);
    }

    /**
     * Order matters: permission, recovery checks, recorder choice, storage check, manifest,
     * counter reset, then system resources; any failure after the recorder is built releases it
     * again before rethrowing.
     */
    private JSONObject startSession(String recoveryId) throws Exception {
        if (running.get()) throw new IllegalStateException("recording already active");
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("RECORD_AUDIO not granted");
        }
        JSONObject recovered = null;
        // Leftover .tmp segments are salvaged before the count, so a session whose only audio sat
        // in a temp file can still be continued.
        if (recoveryId != null) {
            recovered = store.read(recoveryId);
            store.salvageTempSegments(recovered);
            if (store.completedSegments(recovered).isEmpty()) {
                throw new IllegalStateException("no complete segments to continue");
            }
        }
        // A resumed session must reuse its recorded sample_rate so new segments merge with the old
        // ones; new sessions try 16000, 48000, then 44100 Hz.
        int[] rates = recovered == null
                ? new int[]{PREFERRED_SAMPLE_RATE, 48000, 44100}
                : new int[]{recovered.getInt("sample_rate")};
        int[] sources = {MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC};
        AudioRecord selected = null;
        int selectedRate = 0;
        int selectedSource = 0;
        // Each rate tries VOICE_RECOGNITION then MIC and the first initialized recorder wins; if
        // 16000 Hz fails on both sources, 48000 Hz with VOICE_RECOGNITION is tried next.
        for (int rate : rates) {
            for (int source : sources) {
                selected = buildAudioRecord(source, rate);
                if (selected != null) {
                    selectedRate = rate;
                    selectedSource = source;
                    break;
                }
            }
            if (selected != null) break;
        }
        if (selected == null) throw new IllegalStateException("AudioRecord initialization failed");
        // Set before ensureStorage because the storage policy takes it as an input; at 48000 Hz it
        // is 48000 * 1 * 2 * 30 = 2880000 bytes.
        segmentTargetBytes = (long) selectedRate * CHANNELS * (BITS / 8) * SEGMENT_SECONDS;
        storageWarningEmitted = false;
        // Nothing else owns the recorder yet, so it must be released here when storage is blocked.
        try {
            ensureStorage();
        } catch (Exception storageError) {
            selected.release();
            throw storageError;
        }
        manifest = recovered == null ? store.create(selectedRate, CHANNELS, BITS) : recovered;
        audioRecord = selected;
        segmentIndex = 0;
        long keptBytes = 0;
        // The next index is one past the highest complete index, with the array position as
        // fallback, so complete indices 0, 1 and 3 make the next segment 4; keptBytes sums their
        // sizes so duration continues from the saved audio.
        if (recovered != null) {
            JSONArray recoveredSegments = recovered.getJSONArray("segments");
            for (int i = 0; i < recoveredSegments.length(); i++) {
                JSONObject segment = recoveredSegments.optJSONObject(i);
                if (segment == null || !segment.optBoolean("complete", false)) continue;
                segmentIndex = Math.max(segmentIndex, segment.optInt("index", i) + 1);
                keptBytes += Math.max(0L, segment.optLong("bytes", 0));
            }
            manifest.put("state", "recording")
                    .put("capture_recovered", true)
                    .put("resumed_at_ms", System.currentTimeMillis());
            store.write(manifest);
        }
        segmentBytes = 0;
        lastSyncBytes = 0;
        // Two bytes per mono 16-bit sample, so 1920000 kept bytes give 960000 samples, or 60 s at
        // 16000 Hz.
        totalSamples = keptBytes / Math.max(1, CHANNELS * (BITS / 8));
        clippedSamples = zeroSamples = 0;
        sumSquared = 0;
        peakAbs = 0;
        captureSampleRate = selectedRate;
        captureSource = selectedSource;
        pcmSourceFrames = pcmTargetFrames = 0;
        // A resumed session keeps its earlier paused time; a new one starts from zero.
        pausedMs = recovered == null ? 0 : recovered.optLong("paused_ms", 0);
        pausedAt = 0;
        fatalError = null;
        maxDurationWarned = false;
        liveRms = livePeak = 0;
        qualityProtector = new AudioQualityProtector();
        // startRecording comes last so the segment file, focus, receivers and keep-alive service
        // are all in place before audio flows; the state check catches a recorder that silently
        // refused to start.
        try {
            openSegment();
            acquireAudioFocus();
            registerNoisyReceiver();
            registerRecordingCallback();
            RecordingKeepAliveService.start(context);
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("AudioRecord failed to enter recording state");
            }
        } catch (Throwable startError) {
            // Rollback: closeSegment(false) deletes the temp file, then the recorder, focus,
            // receiver and service are released; a new session's manifest is deleted while a
            // recovered session keeps its own, and non-Exception throwables are wrapped.
            try { closeSegment(false); } catch (Exception ignored) {}
            cleanupRecorder();
            releaseAudioResources();
            RecordingKeepAliveService.stop(context);
            String failedId = manifest == null ? null : manifest.optString("session_id", null);
            manifest = null;
            if (failedId != null && recovered == null) store.delete(failedId);
            if (startError instanceof Exception) throw (Exception) startError;
            throw new IllegalStateException(startError);
        }
        // Set only after every start step succeeded and before the thread starts, because
        // captureLoop exits at once while running is false.
        running.set(true);
        paused.set(false);
        thread = new Thread(this::captureLoop, "JalmeRaNativeRecorder");
        thread.start();
        JSONObject snapshot = sessionSummary(manifest, false);
        stateChanged(snapshot);
        return snapshot;
    }

    /**
     * Returns null when the format is unsupported, the recorder fails to initialize, or
     * construction throws; the buffer is four times the minimum but at least 16384 bytes, so a
     * minimum of 1280 gives 16384 and 6000 gives 24000.
     */
    @SuppressLint("MissingPermission")
    private AudioRecord buildAudioRecord(int source, int rate) {
        int minimum = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) return null;
        try {
            AudioRecord candidate = new AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum * 4, 16 * 1024));
            if (candidate.getState() == AudioRecord.STATE_INITIALIZED) return candidate;
            candidate.release();
        } catch (Throwable ignored) {}
        return null;
    }

    private void captureLoop() {
        // A mono 16-bit frame is two bytes, so this holds the recorder's whole buffer, with 4096
        // bytes as the floor.
        byte[] bytes = new byte[Math.max(4096, audioRecord.getBufferSizeInFrames() * 2)];
        try {
            int sampleRate = 16000;
            // Falls back to 16000 when the manifest is missing or unreadable; safeRate never drops
            // below 1, so the duration division cannot divide by zero.
            try { if (manifest != null) sampleRate = manifest.getInt("sample_rate"); } catch (Exception ignored) {}
            final int safeRate = Math.max(1, sampleRate);
            while (running.get() && awaitCaptureEnabled()) {
                    int read;
                    try {
                        read = audioRecord.read(bytes, 0, bytes.length);
                    } catch (IllegalStateException transientError) {
                        // pause and stop call stop() on the recorder while a read may be blocked,
                        // so errors at those moments just loop back to awaitCaptureEnabled instead
                        // of failing the session.
                        if (paused.get() || !running.get()) continue;
                        throw transientError;
                    }
                    // Negative read codes get the same treatment: ignored while pausing or
                    // stopping, fatal otherwise.
                    if (read < 0) {
                        if (paused.get() || !running.get()) continue;
                        throw new IllegalStateException("AudioRecord.read=" + read);
                    }
                    // Zeroing the live levels keeps meters from freezing on stale values while
                    // nothing is being captured.
                    if (read == 0 || paused.get()) {
                        liveRms = livePeak = 0;
                        continue;
                    }
                    int offset = 0;
                    // Each pass writes at most the room left in the segment: with 959000 of 960000
                    // bytes used, a 4096-byte read writes 1000 bytes, commits and reopens, then
                    // writes the remaining 3096 on the next pass.
                    while (offset < read && !paused.get() && running.get()) {
                        int writable = (int) Math.min(segmentTargetBytes - segmentBytes, read - offset);
                        accumulate(bytes, offset, writable);
                        // The warning fires only on the pass where protection first switches on,
                        // not for every protected chunk.
                        if (qualityProtector.process(bytes, offset, writable).newlyActivated) {
                            warn("AUDIO_QUALITY_PROTECTED",
                                    "已自动降低收音增益，录音仍在继续");
                        }
                        synchronized (ioLock) {
                            // Re-checked under ioLock so bytes read just before a pause or stop
                            // are dropped instead of written after pause has fsynced the segment.
                            if (paused.get() || !running.get()) break;
                            segmentOut.write(bytes, offset, writable);
                            segmentBytes += writable;
                            // selectedSyncBytes is rate * 10, so at 16000 Hz the file is fsynced
                            // every 160000 bytes, or 5 s of audio.
                            if (segmentBytes - lastSyncBytes >= selectedSyncBytes()) {
                                segmentOut.flush();
                                segmentOut.getFD().sync();
                                lastSyncBytes = segmentBytes;
                            }
                            // A full segment is committed before the storage check, so a
                            // LowStorageException here ends capture with that segment already
                            // saved.
                            if (segmentBytes >= segmentTargetBytes) {
                                closeSegment(true);
                                ensureStorage();
                                openSegment();
                            }
                            // totalSamples equals frames for mono, so at 16000 Hz, 201600000
                            // samples are 12600 s. That is where the near-limit warning fires,
                            // once per session.
                            long sessionSeconds = totalSamples / safeRate;
                            if (!maxDurationWarned && sessionSeconds >= WARN_SESSION_SECONDS) {
                                maxDurationWarned = true;
                                warn("MAX_DURATION_NEAR", "已经录了 3 小时半，再过半小时会自动分段保存，录音不会中断");
                            }
                            if (sessionSeconds >= MAX_SESSION_SECONDS) {
                                throw new MaxDurationReachedException();
                            }
                        }
                        // Runs outside ioLock so a slow listener never holds up pause, resume or
                        // status.
                        emitPcm16k(bytes, offset, writable);
                        offset += writable;
                    }
            }
        } catch (Throwable error) {
            // running is cleared first so public methods see the session as stopped; the duration
            // limit only warns, while low storage and other failures warn and other failures also
            // raise a fatal error.
            fatalError = error;
            running.set(false);
            boolean storageInterrupted = error instanceof LowStorageException;
            boolean durationInterrupted = error instanceof MaxDurationReachedException;
            if (durationInterrupted) {
                warn(interruptReasonCode(error),
                        "已录满 4 小时，这一段已保存并开始整理；点开始录音即可继续下一段");
            } else {
                warn(interruptReasonCode(error),
                        storageInterrupted
                        ? "存储空间不足，录音已安全暂停，已有内容已保存"
                        : error.getMessage());
                if (isFatalInterrupt(error)) {
                    fatal("CAPTURE_FAILED", error.getMessage());
                }
            }
            // The manifest update takes the engine lock so it cannot interleave with public
            // methods that edit the same manifest.
            synchronized (this) {
                try {
                    if (manifest != null) {
                        manifest.put("state", interruptState(error))
                                .put("reason_code", interruptReasonCode(error))
                                .put("last_error", durationInterrupted ? "" : String.valueOf(error.getMessage()));
                        updateDuration();
                        store.write(manifest);
                        stateChanged(sessionSummary(manifest, false));
                    }
                } catch (Exception ignored) {}
            }
        } finally {
            // Runs on every exit, including stop and cancel: a partly filled segment is committed
            // as a short segment and an empty temp file is deleted, which is why stop joins the
            // thread before merging.
            try { closeSegment(segmentBytes > 0); } catch (Exception ignored) {}
        }
    }

    /**
     * Waits in 250 ms slices so even a missed notify delays a resume or shutdown by at most 250
     * ms; returns false once running clears.
     */
    private boolean awaitCaptureEnabled() throws InterruptedException {
        synchronized (pauseLock) {
            while (running.get() && paused.get()) {
                pauseLock.wait(250);
            }
            return running.get();
        }
    }

    private void accumulate(byte[] bytes, int offset, int length) {
        int localPeak = 0;
        double localSquare = 0;
        long localSamples = 0;
        // Samples are little-endian signed 16-bit, so bytes 0x34, 0x12 give 4660 and 0x00, 0x80
        // give -32768; stopping at offset + length - 1 skips a trailing odd byte.
        for (int i = offset, end = offset + length - 1; i < end; i += 2) {
            int sample = (short) ((bytes[i + 1] << 8) | (bytes[i] & 0xff));
            int abs = Math.abs(sample);
            if (abs > localPeak) localPeak = abs;
            // Absolute values at or above 32439 count as clipped; the clipping and zero counters
            // cover the whole session and feed the ratios saved by stop.
            if (abs >= 32439) clippedSamples++;
            if (sample == 0) zeroSamples++;
            double value = sample;
            localSquare += value * value;
            localSamples++;
        }
        totalSamples += localSamples;
        sumSquared += localSquare;
        peakAbs = Math.max(peakAbs, localPeak);
        // Live levels are scaled by 32767 and capped at 1, so a chunk peak of 16384 shows as about
        // 0.5.
        livePeak = Math.min(1f, localPeak / 32767f);
        liveRms = localSamples == 0 ? 0f : (float) Math.min(1.0, Math.sqrt(localSquare / localSamples) / 32767.0);
        Listener current = listener;
        if (current != null) current.onLevel(liveRms, livePeak);
    }

    /**
     * Downsamples by taking, for each 16 kHz output frame n, source frame n * captureSampleRate /
     * 16000; at 48000 Hz that is every third frame, so a 2048-frame chunk starting at 0 yields
     * frames n = 0..682, which is 683 frames or 1366 bytes.
     */
    private void emitPcm16k(byte[] source, int offset, int length) {
        Listener current = listener;
        if (paused.get() || !running.get() || current == null || captureSampleRate <= 0 || length < 2) return;
        final int sourceFrames = length / 2;
        final long sourceEnd = pcmSourceFrames + sourceFrames;
        // One output frame per ceil of the scaled source count plus two spare frames; for that
        // 2048-frame chunk at 48000 Hz this is (683 + 2) * 2 = 1370 bytes, later trimmed to 1366.
        final int maximum = Math.max(2, ((int) Math.ceil(sourceFrames * 16000.0 / captureSampleRate) + 2) * 2);
        byte[] target = new byte[maximum];
        int written = 0;
        while (true) {
            long targetFrame = pcmTargetFrames;
            long sourceFrame = targetFrame * captureSampleRate / PREFERRED_SAMPLE_RATE;
            if (sourceFrame >= sourceEnd) break;
            // Output frames whose source position falls before this chunk are skipped but still
            // counted, keeping pcmTargetFrames in step with time.
            if (sourceFrame >= pcmSourceFrames) {
                int sourceIndex = offset + (int) (sourceFrame - pcmSourceFrames) * 2;
                // Stops before reading past the chunk when the last mapped frame would lack its
                // second byte.
                if (sourceIndex + 1 >= offset + length) break;
                target[written++] = source[sourceIndex];
                target[written++] = source[sourceIndex + 1];
            }
            pcmTargetFrames = targetFrame + 1;
        }
        // The source position always advances by the whole chunk so the next call's frame mapping
        // continues where this one ended.
        pcmSourceFrames = sourceEnd;
        if (written > 0) current.onPcm16k(written == target.length ? target : Arrays.copyOf(target, written));
    }

    /**
     * Order matters: close out any running pause, clear running, wake the parked loop, stop the
     * recorder to unblock read, then join for up to 5 s so the loop's finally commits the last
     * partial segment before merging.
     */
    public synchronized JSONObject stop() throws Exception {
        if (manifest == null) throw new IllegalStateException("no active recording");
        if (paused.getAndSet(false)) pausedMs += System.currentTimeMillis() - pausedAt;
        running.set(false);
        synchronized (pauseLock) { pauseLock.notifyAll(); }
        try { audioRecord.stop(); } catch (Exception ignored) {}
        if (thread != null) thread.join(5000);
        thread = null;
        cleanupRecorder();
        releaseAudioResources();
        RecordingKeepAliveService.update(context, "正在整理", "离开应用后仍会继续", false);
        JSONObject summary = null;
        try {
            manifest.put("state", "finalizing");
            // The manifest is saved as finalizing before the merge, so if merging throws it stays
            // set with that state and the keep-alive service is still stopped by the finally.
            updateDuration();
            store.write(manifest);
            List<File> complete = store.completedSegments(manifest);
            if (complete.isEmpty()) throw new IllegalStateException("recording contains no complete segments");
            String id = manifest.getString("session_id");
            File wav = store.wavOutput(id);
            WavFinalizer.finalizeSegments(complete, wav, manifest.getInt("sample_rate"), CHANNELS, BITS);
            File output = compressOrKeepWav(id, wav, manifest.getInt("sample_rate"));
            // Saves the session statistics; for example a peak of 16384 stores about -6.02 dB, and
            // the RMS is sqrt(sumSquared / totalSamples) converted the same way.
            manifest.put("state", "ready")
                    .put("output_file", output.getName())
                    .put("size_bytes", output.length())
                    .put("compress_result", lastCompressResult == null ? "" : lastCompressResult)
                    .put("peak_abs", peakAbs).put("peak_db", db(peakAbs))
                    .put("rms_db", db(totalSamples == 0 ? 0 : Math.sqrt(sumSquared / totalSamples)))
                    .put("clipping_ratio", ratio(clippedSamples, totalSamples))
                    .put("zero_ratio", ratio(zeroSamples, totalSamples))
                    .put("quality_protected", qualityProtector.wasActivated())
                    .put("input_gain", qualityProtector.gain())
                    .put("last_error", fatalError == null ? JSONObject.NULL : String.valueOf(fatalError.getMessage()));
            store.write(manifest);
            summary = sessionSummary(manifest, true);
            stateChanged(summary);
            manifest = null;
            return summary;
        } finally {
            RecordingKeepAliveService.stop(context);
        }
    }

    /**
     * Returns false when not recording or already paused; paused is set before stopping the
     * recorder so the capture loop stops writing, and every change is rolled back if the recorder
     * does not reach the stopped state.
     */
    public synchronized boolean pause() throws Exception {
        if (!running.get() || paused.get()) return false;
        paused.set(true);
        pausedAt = System.currentTimeMillis();
        liveRms = livePeak = 0;
        try {
            audioRecord.stop();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                throw new IllegalStateException("AudioRecord failed to pause");
            }
        } catch (Exception pauseError) {
            paused.set(false);
            pausedAt = 0;
            synchronized (pauseLock) { pauseLock.notifyAll(); }
            throw pauseError;
        }
        // Flushing and fsyncing the open segment makes everything captured before the pause
        // durable while the app sits idle.
        synchronized (ioLock) {
            if (segmentOut != null) {
                segmentOut.flush();
                segmentOut.getFD().sync();
                lastSyncBytes = segmentBytes;
            }
        }
        manifest.put("state", "paused");
        updateDuration();
        store.write(manifest);
        stateChanged(sessionSummary(manifest, false));
        return true;
    }

    /**
     * A blocked storage check throws and leaves the session paused; the pause length is added only
     * after the recorder restarts, so a pause from 10000 ms to 25000 ms adds 15000 ms.
     */
    public synchronized boolean resume() throws Exception {
        if (!running.get() || !paused.get()) return false;
        ensureStorage();
        rebuildRecorderIfInterrupted();
        audioRecord.startRecording();
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new IllegalStateException("AudioRecord failed to resume");
        }
        pausedMs += System.currentTimeMillis() - pausedAt;
        pausedAt = 0;
        paused.set(false);
        synchronized (pauseLock) { pauseLock.notifyAll(); }
        // Clearing reason_code stops a later resume from rebuilding the recorder again. Capture has
        // restarted, so ioLock keeps this off the manifest while a segment is committed.
        synchronized (ioLock) {
            manifest.put("state", "recording").remove("reason_code");
            updateDuration();
            store.write(manifest);
            stateChanged(sessionSummary(manifest, false));
        }
        return true;
    }

    /**
     * Rebuild the capture pipeline after an interruption. Must run under the
     * engine lock while paused, before the capture loop reads the recorder.
     */
    private void rebuildRecorderIfInterrupted() {
        // Only pauses caused by an interruption leave a reason_code, so plain user pauses reuse
        // the existing recorder; if the fresh build fails the old recorder is kept.
        String reason = manifest == null ? "" : manifest.optString("reason_code", "");
        if (reason == null || reason.isEmpty()) return;
        AudioRecord fresh = buildAudioRecord(captureSource, captureSampleRate);
        if (fresh == null) return;
        AudioRecord old = audioRecord;
        // The silencing callback moves with the swap: off the old recorder before its release,
        // onto the fresh one below.
        unregisterRecordingCallback();
        // The capture loop is parked while paused, so its next read goes to the new recorder.
        audioRecord = fresh;
        if (old != null) {
            try { old.stop(); } catch (Exception ignored) {}
        }
        if (old != null) {
            try { old.release(); } catch (Exception ignored) {}
        }
        // Focus is requested again because the interruption may have been a focus loss; a failed
        // request is ignored and recording still resumes.
        try {
            acquireAudioFocus();
        } catch (Exception ignored) {}
        registerRecordingCallback();
    }

    /**
     * Tears down like stop but without merging, then deletes the session's files; returns true
     * when there was no session to delete, and emits a discarded state whose id may be JSON null.
     */
    public synchronized boolean cancel() {
        String id = manifest == null ? null : manifest.optString("session_id", null);
        running.set(false); paused.set(false);
        synchronized (pauseLock) { pauseLock.notifyAll(); }
        try { if (audioRecord != null) audioRecord.stop(); } catch (Exception ignored) {}
        try { if (thread != null) thread.join(3000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        cleanupRecorder();
        releaseAudioResources();
        RecordingKeepAliveService.stop(context);
        manifest = null;
        try {
            stateChanged(new JSONObject().put("id", id == null ? JSONObject.NULL : id)
                    .put("state", "discarded"));
        } catch (Exception ignored) {}
        return id == null || store.delete(id);
    }

    public synchronized boolean discard(String id) {
        // The active session is cancelled; any other session is deleted only when no capture is
        // running.
        if (manifest != null && id.equals(manifest.optString("session_id"))) return cancel();
        if (running.get()) return false;
        return store.delete(id);
    }

    /**
     * Never throws: an error leaves a partial result, and updateDuration refreshes duration_ms and
     * paused_ms before the summary is built.
     */
    public synchronized JSONObject status() {
        JSONObject result = new JSONObject();
        try {
            result.put("recording", running.get()).put("paused", paused.get())
                    .put("rms", liveRms).put("peak", livePeak);
            // ioLock keeps this off the manifest while the capture thread commits a segment.
            synchronized (ioLock) {
                if (manifest != null) {
                    updateDuration();
                    result.put("session", sessionSummary(manifest, false));
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    public List<JSONObject> listRecoverable() { return store.listRecoverable(); }

    public long effectiveDurationMs(JSONObject manifest) { return store.effectiveDurationMs(manifest); }

    public int effectiveSegmentCount(String id) { return store.effectiveSegmentCount(id); }

    /**
     * Returns 0 when the output is missing, not a regular file, or its lookup throws.
     */
    public long outputSizeBytes(String id) {
        try {
            File file = store.output(id);
            return file == null || !file.isFile() ? 0 : file.length();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Recoveries run one at a time under recoverLock; the engine lock is only
     * held while the manifest is read and written.
     */
    public JSONObject recover(String id) throws Exception {
        synchronized (recoverLock) {
            return recoverSerial(id);
        }
    }

    /**
     * Three phases: under the engine lock it refuses while recording, salvages temp files, bumps
     * finalize_attempts and marks the session finalizing; the merge and encoding run without the
     * lock; the results are written under the lock again.
     */
    private JSONObject recoverSerial(String id) throws Exception {
        JSONObject snapshot;
        List<File> segments;
        synchronized (this) {
            if (running.get()) throw new IllegalStateException("cannot recover while recording");
            snapshot = store.read(id);
            store.salvageTempSegments(snapshot);
            // Count the attempt and mark the session finalizing before merging.
            snapshot.put("finalize_attempts", snapshot.optInt("finalize_attempts", 0) + 1);
            snapshot.put("state", "finalizing").put("capture_recovered", true);
            store.write(snapshot);
            segments = store.completedSegments(snapshot);
            // A failed recovery still leaves finalize_attempts raised and records
            // last_finalize_error in the manifest.
            if (segments.isEmpty()) {
                snapshot.put("last_finalize_error", "no_complete_segments");
                store.write(snapshot);
                throw new IllegalStateException("no complete segments to recover");
            }
        }
        File wav = store.wavOutput(id);
        WavFinalizer.finalizeSegments(segments, wav, snapshot.getInt("sample_rate"), snapshot.getInt("channels"), snapshot.getInt("pcm_bits"));
        Log.i("JalmeRa.Finalize", "merge done in " + WavFinalizer.lastMergeMs + "ms segments=" + segments.size() + " wavBytes=" + wav.length());
        WavFinalizer.Metrics metrics = WavFinalizer.lastMetrics;
        // Duration from the merged PCM size, excluding the 44-byte WAV header.
        long bytes = Math.max(0, wav.length() - WavFinalizer.HEADER_BYTES);
        // Bytes per second of audio: at 16000 Hz mono 16-bit it is 32000, so a 3200044-byte WAV
        // holds 3200000 PCM bytes and gives 100000 ms.
        long denominator = (long) snapshot.getInt("sample_rate") * snapshot.getInt("channels") * (snapshot.getInt("pcm_bits") / 8);
        long durationMs = bytes * 1000L / denominator;
        File output = compressForRecovery(id, wav, snapshot.getInt("sample_rate"));
        synchronized (this) {
            snapshot.put("duration_ms", durationMs)
                    .put("state", "ready")
                    .put("output_file", output.getName())
                    .put("size_bytes", output.length())
                    .put("last_finalize_error", "");
            // Statistics from the merge replace the saved ones only when the merge counted
            // samples; otherwise earlier values remain.
            if (metrics != null && metrics.totalSamples > 0) {
                snapshot.put("peak_abs", metrics.peakAbs)
                        .put("peak_db", db(metrics.peakAbs))
                        .put("rms_db", db(Math.sqrt(metrics.sumSquared / metrics.totalSamples)))
                        .put("clipping_ratio", ratio(metrics.clippedSamples, metrics.totalSamples))
                        .put("zero_ratio", ratio(metrics.zeroSamples, metrics.totalSamples));
            }
            store.write(snapshot);
            JSONObject summary = sessionSummary(snapshot, true);
            stateChanged(summary);
            return summary;
        }
    }

    /**
     * Same as compressOrKeepWav without recording lastCompressResult; the WAV is deleted only when
     * an AAC file was produced.
     */
    private File compressForRecovery(String id, File wav, int sampleRate) {
        File aac = AacFinalizer.encode(wav, store.aacOutput(id), sampleRate, CHANNELS);
        if (aac == null) return wav;
        wav.delete();
        return aac;
    }

    /**
     * Throws unless the manifest says ready and the output exists as a regular file.
     */
    public File file(String id) throws Exception {
        JSONObject manifest = store.read(id);
        File output = store.output(id);
        if (!"ready".equals(manifest.optString("state")) || !output.isFile()) {
            throw new IllegalStateException("recording not ready: " + id);
        }
        return output;
    }

    /**
     * Emits a state change with both id keys, matching the shape of sessionSummary.
     */
    public void markUploaded(String id) throws Exception {
        store.markUploaded(id);
        stateChanged(new JSONObject().put("id", id).put("sessionId", id).put("state", "uploaded"));
    }

    /**
     * Audio goes to the segment path plus .tmp, truncating any earlier temp file; a crash leaves
     * partial data under that name for salvageTempSegments to pick up on recovery.
     */
    private void openSegment() throws Exception {
        synchronized (ioLock) {
            String id = manifest.getString("session_id");
            File target = store.segment(id, segmentIndex);
            segmentTmp = new File(target.getAbsolutePath() + ".tmp");
            segmentOut = new FileOutputStream(segmentTmp, false);
            segmentBytes = 0; lastSyncBytes = 0;
        }
    }

    /**
     * Does nothing when no segment is open, so repeated calls are harmless; every close flushes,
     * fsyncs and closes, then commit false deletes the temp file while commit true renames it and
     * records it.
     */
    private void closeSegment(boolean commit) throws Exception {
        synchronized (ioLock) {
            if (segmentOut == null) return;
            segmentOut.flush(); segmentOut.getFD().sync(); segmentOut.close(); segmentOut = null;
            if (!commit) { segmentTmp.delete(); return; }
            File target = store.segment(manifest.getString("session_id"), segmentIndex);
            // A failed rename throws with the stream already closed and the temp file left in
            // place.
            if (!segmentTmp.renameTo(target)) throw new IllegalStateException("cannot commit segment");
            JSONObject segment = new JSONObject().put("index", segmentIndex).put("file", target.getName())
                    .put("bytes", target.length()).put("complete", true);
            // The segment entry is appended and the manifest saved before segmentIndex advances,
            // so a crash after this point never reuses the committed index.
            manifest.getJSONArray("segments").put(segment);
            updateDuration();
            store.write(manifest);
            segmentClosed(segment);
            segmentIndex++;
            segmentTmp = null;
        }
    }

    /**
     * Holds AacFinalizer's last result for stop to store as compress_result.
     */
    private volatile String lastCompressResult = "";
    private File compressOrKeepWav(String id, File wav, int sampleRate) {
        File aac = AacFinalizer.encode(wav, store.aacOutput(id), sampleRate, CHANNELS);
        lastCompressResult = AacFinalizer.lastResult;
        if (aac == null) return wav;
        wav.delete();
        return aac;
    }

    /**
     * Duration comes from captured samples, not wall-clock time: 480000 samples at 16000 Hz give
     * 30000 ms; paused_ms also counts a pause still in progress.
     */
    private void updateDuration() throws Exception {
        if (manifest == null) return;
        long ongoingPauseMs = paused.get() ? (System.currentTimeMillis() - pausedAt) : 0;
        manifest.put("duration_ms", totalSamples * 1000 / manifest.getInt("sample_rate"))
                .put("paused_ms", pausedMs + ongoingPauseMs);
    }

    /**
     * Builds the camelCase snapshot sent to the listener; with includeFile it adds path and
     * quality fields, falling back to the engine's live statistics when the manifest lacks them,
     * and flags isSilent when the peak is below 200.
     */
    private JSONObject sessionSummary(JSONObject manifest, boolean includeFile) throws Exception {
        JSONObject result = new JSONObject()
                .put("id", manifest.getString("session_id"))
                .put("sessionId", manifest.getString("session_id"))
                .put("state", manifest.getString("state"))
                .put("startedAt", manifest.optLong("started_at_ms"))
                .put("sampleRate", manifest.getInt("sample_rate"))
                .put("channels", manifest.getInt("channels"))
                .put("mimeType", outputIsAac(manifest) ? "audio/mp4" : "audio/wav")
                .put("ext", outputIsAac(manifest) ? "m4a" : "wav")
                .put("durationSec", manifest.optLong("duration_ms") / 1000.0)
                .put("savedDurationSec", manifest.optLong("duration_ms") / 1000.0)
                .put("reasonCode", manifest.optString("reason_code", ""))
                .put("storageState", manifest.optString("storage_state", "ok"))
                .put("captureRecovered", manifest.optBoolean("capture_recovered", false))
                .put("segmentCount", manifest.optJSONArray("segments") == null
                        ? 0 : manifest.getJSONArray("segments").length());
        if (includeFile) {
            File output = store.output(manifest.getString("session_id"));
            result.put("path", output.getAbsolutePath())
                    .put("uri", output.toURI().toString())
                    .put("sizeBytes", output.length())
                    .put("peakAbs", manifest.optInt("peak_abs", peakAbs))
                    .put("peakDb", manifest.optDouble("peak_db", db(peakAbs)))
                    .put("rmsDb", manifest.optDouble("rms_db", -120))
                    .put("clippingRatio", manifest.optDouble("clipping_ratio", ratio(clippedSamples, totalSamples)))
                    .put("zeroRatio", manifest.optDouble("zero_ratio", ratio(zeroSamples, totalSamples)))
                    .put("qualityProtected", manifest.optBoolean(
                            "quality_protected", qualityProtector.wasActivated()
                    ))
                    .put("inputGain", manifest.optDouble(
                            "input_gain", qualityProtector.gain()
                    ))
                    .put("isSilent", manifest.optInt("peak_abs", peakAbs) < 200);
        }
        return result;
    }

    /**
     * The MIME type and extension follow the output file's .m4a suffix; any lookup error reports
     * WAV.
     */
    private boolean outputIsAac(JSONObject manifest) {
        try { return store.output(manifest.getString("session_id")).getName().endsWith(".m4a"); }
        catch (Exception ignored) { return false; }
    }

    /**
     * Checks free space in the app's internal files directory; BLOCKED throws LowStorageException,
     * otherwise storage_state is recorded and the low-space warning fires once per started
     * session.
     */
    private void ensureStorage() {
        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
        long available = stat.getAvailableBytes();
        RecordingStoragePolicy.Level level = RecordingStoragePolicy.evaluate(
                available, MIN_FREE_BYTES, segmentTargetBytes
        );
        if (level == RecordingStoragePolicy.Level.BLOCKED) throw new LowStorageException();
        if (manifest != null) {
            try {
                manifest.put("storage_state",
                        level == RecordingStoragePolicy.Level.WARNING ? "warning" : "ok");
            } catch (Exception ignored) {}
        }
        if (level == RecordingStoragePolicy.Level.WARNING && !storageWarningEmitted) {
            storageWarningEmitted = true;
            warn("LOW_STORAGE_WARNING",
                    "存储空间偏低，已有录音会持续安全保存，请尽快清理空间");
        }
    }

    /**
     * Sync interval of ten seconds' worth of samples per rate, in bytes: 160000 at 16000 Hz.
     */
    private int selectedSyncBytes() {
        int rate = manifest == null ? 16000 : manifest.optInt("sample_rate", 16000);
        return rate * 10;
    }

    /**
     * The callback is unregistered first because unregistering needs the recorder, which is
     * released and cleared right after.
     */
    private void cleanupRecorder() {
        unregisterRecordingCallback();
        try { if (audioRecord != null) audioRecord.release(); } catch (Exception ignored) {}
        audioRecord = null; liveRms = livePeak = 0;
    }

    /**
     * The flag is cleared only when unregistering was possible, so it stays set when the recorder
     * is already gone.
     */
    private void unregisterRecordingCallback() {
        if (recordingCallbackRegistered
                && audioRecord != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try { audioRecord.unregisterAudioRecordingCallback(recordingCallback); }
            catch (Exception ignored) {}
            recordingCallbackRegistered = false;
        }
    }

    /**
     * Requests transient exclusive focus with the older stream-based call; a denial only warns and
     * recording goes on.
     */
    @SuppressWarnings("deprecation")
    private void acquireAudioFocus() {
        if (audioManager == null) return;
        int result = audioManager.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
        );
        audioFocusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (!audioFocusHeld) {
            warn("AUDIO_FOCUS_DENIED", "未获得独占音频焦点，来电时将自动暂停");
        }
    }

    /**
     * The flag makes repeated registration a no-op; the receiver is not exported to other apps.
     */
    private void registerNoisyReceiver() {
        if (noisyReceiverRegistered) return;
        ContextCompat.registerReceiver(
                context,
                noisyReceiver,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
        noisyReceiverRegistered = true;
    }

    /**
     * Needs Android Q or later and a current recorder, and delivers callbacks on the main
     * executor.
     */
    private void registerRecordingCallback() {
        if (recordingCallbackRegistered
                || audioManager == null
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        audioRecord.registerAudioRecordingCallback(context.getMainExecutor(), recordingCallback);
        recordingCallbackRegistered = true;
    }

    /** Keeps ready chunks recoverable when Android clears the app UI. */
    public synchronized String markTaskRemoved() {
        // Returns null when not recording; otherwise pauses, which keeps running true, then
        // overwrites the state with interrupted and TASK_REMOVED and returns the session id;
        // errors are swallowed.
        if (!running.get()) return null;
        String id = manifest == null ? null : manifest.optString("session_id", null);
        try {
            if (!paused.get()) pause();
            if (manifest != null) {
                manifest.put("state", "interrupted")
                        .put("reason_code", "TASK_REMOVED");
                updateDuration();
                store.write(manifest);
            }
        } catch (Exception ignored) {}
        return id;
    }

    private synchronized void pauseForInterruption(String reason, String message) {
        // Synchronized because the focus listener, noisy receiver and recording callback may fire
        // on other threads; the stored reason_code later makes resume rebuild the recorder.
        if (!running.get() || paused.get()) return;
        try {
            pause();
            if (manifest != null) {
                manifest.put("reason_code", reason);
                store.write(manifest);
                stateChanged(sessionSummary(manifest, false));
            }
        } catch (Exception ignored) {}
        // The warning is sent even when pausing threw, so the user still learns of the
        // interruption.
        warn(reason, message);
    }

    static final class MaxDurationReachedException extends RuntimeException {
        MaxDurationReachedException() { super("MAX_DURATION_REACHED"); }
    }
    static final class LowStorageException extends IllegalStateException {
        LowStorageException() { super("LOW_STORAGE_BLOCKED"); }
    }
    /**
     * Each notifier reads the volatile listener once and skips when none is set; a null message
     * falls back to the code.
     */
    private void warn(String code, String message) { Listener current = listener; if (current != null) current.onWarning(code, message == null ? code : message); }
    private void stateChanged(JSONObject summary) { Listener current = listener; if (current != null) current.onStateChanged(summary); }
    private void segmentClosed(JSONObject segment) { Listener current = listener; if (current != null) current.onSegmentClosed(segment); }
    private void fatal(String code, String message) { Listener current = listener; if (current != null) current.onFatalError(code, message == null ? code : message); }

    /**
     * Focus is abandoned only when it was granted; the receiver flag is cleared even when
     * unregistering throws.
     */
    private void releaseAudioResources() {
        if (audioFocusHeld && audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        audioFocusHeld = false;
        if (noisyReceiverRegistered) {
            try { context.unregisterReceiver(noisyReceiver); } catch (Exception ignored) {}
            noisyReceiverRegistered = false;
        }
    }

    /**
     * Converts a 16-bit amplitude to dBFS as 20 * log10(value / 32767): 32767 gives 0 dB, 3277
     * about -20 dB, and zero or less gives -120.
     */
    private double db(double value) { return value <= 0 ? -120.0 : Math.log10(value / 32767.0) * 20.0; }
    /**
     * Returns 0 for an empty total instead of dividing by zero.
     */
    private double ratio(long value, long total) { return total <= 0 ? 0 : (double) value / total; }
}
