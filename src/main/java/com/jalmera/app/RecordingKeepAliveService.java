/*
 * Keeps the process alive during an in-app recording by promoting a service to the foreground,
 * holding a partial wake lock and posting an ongoing notification. Callers use the static start,
 * update and stop helpers; each sends an intent that onStartCommand dispatches by action, and the
 * extras set the title, text, subtitle and ticking flag that buildNotification reads. While
 * ticking, a main-thread handler re-posts the notification every second, so an empty title shows
 * elapsed time since startedAtMs. Notification buttons return as service intents and go to a
 * static ActionSink, or wait as one pending action until a sink registers.
 */
package com.jalmera.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;

/**
 * Foreground service held while a native (in-app) recording is active, to
 * keep the process alive with the screen off. Holds a partial CPU wake lock
 * and posts an ongoing notification showing elapsed time (refreshed once a
 * second while ticking) with pause / finish / mark action buttons.
 */
public class RecordingKeepAliveService extends Service {

    private static final String TAG = "RecKeepAlive";
    public static final String ACTION_START = "com.jalmera.app.REC_KEEPALIVE_START";
    public static final String ACTION_UPDATE = "com.jalmera.app.REC_KEEPALIVE_UPDATE";
    public static final String ACTION_STOP = "com.jalmera.app.REC_KEEPALIVE_STOP";
    private static final String CHANNEL_ID = "mnemo_recording";
    private static final int NOTIF_ID = 19779;

    // Notification state passed in via start()/update(). "ticking" selects
    // the live timer + action buttons and the foreground service type.
    public static final String EXTRA_TICKING = "ticking";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    // Optional prefix shown before the text on the second line.
    public static final String EXTRA_SUBTITLE = "subtitle";

    /**
     * Records whether startForeground succeeded; the update branch uses it to choose between
     * promoting the service and just re-posting the notification.
     */
    private boolean inForeground = false;
    private PowerManager.WakeLock wakeLock;
    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Zero means no running timer; the start branch sets it only when zero, so a repeated start
     * keeps counting from the first one, and stopKeepAlive puts it back to zero.
     */
    private long startedAtMs = 0;

    // Notification state — defaults: live elapsed timer + three action buttons.
    private boolean ticking = true;
    /**
     * An empty title makes buildNotification show the elapsed timer while ticking, or a fixed
     * label while paused.
     */
    private String title = "";
    private String text = "已保存至本机";
    private String subtitle = "";

    /**
     * Each run schedules the next one, so one chain refreshes the notification once a second; a
     * paused run ends the chain, and only an intent with ticking true starts it again.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!ticking) return; // paused: the notification holds still
            pushNotification();
            ticker.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through to the start branch at the end, which promotes the service
        // with its current state.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            stopKeepAlive();
            return START_NOT_STICKY;
        }
        // Notification action buttons: deliver to the registered sink, or
        // queue for the next one.
        if (ACTION_MARK.equals(action) || ACTION_PAUSE.equals(action) || ACTION_FINISH.equals(action)) {
            // Button presses change no notification or foreground state here; they are only
            // forwarded.
            deliver(action);
            return START_NOT_STICKY;
        }
        // Update the notification in place; re-promote only if not foreground.
        if (ACTION_UPDATE.equals(action)) {
            // Extras are applied before promoting or re-posting, so the new ticking value picks
            // both the notification content and the foreground service type.
            applyExtras(intent);
            if (!inForeground) {
                // A stop has reset the timer, so a ticking title counts from this promotion.
                if (startedAtMs == 0) startedAtMs = System.currentTimeMillis();
                acquireWakeLock();
                startForegroundCompat();
            } else {
                pushNotification();
            }
            // Clearing pending ticks first keeps a single chain; without it, two updates within a
            // second would each start a chain and double the refresh rate.
            ticker.removeCallbacks(tick);
            if (ticking) ticker.postDelayed(tick, 1000);
            return START_NOT_STICKY;
        }
        // The start branch always promotes, since a service started through startForegroundService
        // on Android O and later must call startForeground soon after.
        if (startedAtMs == 0) startedAtMs = System.currentTimeMillis();
        applyExtras(intent);
        startForegroundCompat();
        acquireWakeLock();
        ticker.removeCallbacks(tick);
        if (ticking) ticker.postDelayed(tick, 1000);
        return START_NOT_STICKY;
    }

    private void applyExtras(Intent intent) {
        if (intent == null) return;
        // Ticking changes only when the extra is present: update always sends it and start never
        // does, so a start keeps the previous ticking value.
        if (intent.hasExtra(EXTRA_TICKING)) ticking = intent.getBooleanExtra(EXTRA_TICKING, true);
        String newText = intent.getStringExtra(EXTRA_TEXT);
        if (newText != null) text = newText;
        String newTitle = intent.getStringExtra(EXTRA_TITLE);
        if (newTitle != null) title = newTitle;
        String newSubtitle = intent.getStringExtra(EXTRA_SUBTITLE);
        if (newSubtitle != null) subtitle = newSubtitle;
    }

    private void startForegroundCompat() {
        ensureChannel();
        Notification notification = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Microphone type while recording, dataSync while paused.
                startForeground(NOTIF_ID, notification,
                        ticking ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                                : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIF_ID, notification);
            }
            inForeground = true;
        } catch (Exception e) {
            // Promotion denied: don't crash, just stop the service.
            Log.e(TAG, "startForeground failed", e);
            // Leaving inForeground false lets a later update try the promotion again.
            inForeground = false;
            stopSelf();
        }
    }

    private void pushNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification());
        } catch (Exception e) {
            Log.w(TAG, "notify failed", e);
        }
    }

    private static String hms(long ms) {
        // Negative spans clamp to zero, and hours are not capped; for example 3,725,000 ms gives
        // 3725 s, shown as 01:02:05.
        long s = Math.max(0, ms / 1000);
        return String.format("%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    /**
     * Each button gets its own request code, and the immutable flag stops the system from changing
     * the intent.
     */
    private PendingIntent actionIntent(String action, int reqCode) {
        return PendingIntent.getService(this, reqCode,
                new Intent(this, RecordingKeepAliveService.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification() {
        // Tapping the notification body reopens the app.
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // An explicit title wins; otherwise the elapsed time while ticking, or the paused label.
        String titleText = !title.isEmpty() ? title
                : (ticking ? hms(System.currentTimeMillis() - startedAtMs) : "正在整理");
        // With a subtitle, line 2 is "subtitle · text"; otherwise the text alone.
        String body = subtitle.isEmpty() ? text : (subtitle + " · " + text);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        b.setContentTitle(titleText)
         .setContentText(body)
         .setSmallIcon(android.R.drawable.ic_btn_speak_now)
         .setOngoing(true)
         .setOnlyAlertOnce(true)
         .setShowWhen(false)
         .setContentIntent(contentIntent);
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        // Pause, finish and mark buttons are shown only while ticking, so a paused notification
        // has none.
        if (ticking) {
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_media_pause), "暂停", actionIntent(ACTION_PAUSE, 11)).build());
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_menu_save), "结束并整理", actionIntent(ACTION_FINISH, 12)).build());
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_menu_add), "标记", actionIntent(ACTION_MARK, 13)).build());
        }
        return b.build();
    }

    /**
     * Creates the low-importance recording channel if it does not exist yet
     * (the notification is re-posted every second while ticking).
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // An existing channel is left as it is and not created again.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "录音",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("录音进行中的常驻通知，保证后台不中断");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    private void acquireWakeLock() {
        // The lock is not reference counted, and the held check skips a second acquire, so
        // repeated starts and updates share one lock and one release frees it; it has no timeout
        // and stays held until stopKeepAlive or onDestroy.
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Mnemo:recording");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
        }
        wakeLock = null;
    }

    /**
     * All notification fields go back to their defaults, so a later start on this instance shows a
     * fresh timer and the default text.
     */
    private void stopKeepAlive() {
        inForeground = false;
        ticker.removeCallbacks(tick);
        startedAtMs = 0;
        ticking = true;
        title = "";
        subtitle = "";
        text = "已保存至本机";
        releaseWakeLock();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swipe-from-recents: mark the engine interrupted and, if it had a
        // recording, post a notification that it was interrupted.
        try {
            NativeRecordingEngine engine = NativeRecordingEngine.get(getApplicationContext());
            // A non-null session id means a recording was cut off; null means there is nothing to
            // report.
            String pausedSessionId = engine.markTaskRemoved();
            if (pausedSessionId != null) notifyInterrupted();
        } catch (Throwable t) {
            // Any failure is only logged, so super.onTaskRemoved still runs.
            Log.e(TAG, "onTaskRemoved handling failed", t);
        }
        super.onTaskRemoved(rootIntent);
    }

    private void notifyInterrupted() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        ensureChannel();
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 2 keeps this content intent separate from the ongoing notification's code
        // 0, even though both open the same activity.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 2, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        b.setContentTitle("录音已中断")
         .setContentText("内容已保存，重新打开会自动整理")
         .setSmallIcon(android.R.drawable.ic_btn_speak_now)
         .setAutoCancel(true)
         .setOngoing(false)
         .setContentIntent(contentIntent);
        // A separate id keeps this notice from replacing the ongoing one; it is dismissible and
        // clears when tapped.
        nm.notify(INTERRUPT_NOTIF_ID, b.build());
    }

    /**
     * One above the ongoing notification's id, so the two notifications never share an id.
     */
    private static final int INTERRUPT_NOTIF_ID = NOTIF_ID + 1;

    @Override
    public void onDestroy() {
        // Covers the service being destroyed without ACTION_STOP, so no tick runs afterwards and
        // the wake lock is not left held.
        ticker.removeCallbacks(tick);
        releaseWakeLock();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void start(Context context) {
        // Carries no extras, so the notification keeps whatever title, text and ticking state the
        // instance already holds.
        Intent intent = new Intent(context, RecordingKeepAliveService.class).setAction(ACTION_START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Re-post the notification with the given state. nulls keep the
     *  current value. Failures are ignored. */
    public static void update(Context context, @Nullable String title, @Nullable String text, boolean ticking) {
        // The ticking extra is always set, so every update either restarts the one-second refresh
        // or stops it; a title or text left null is not sent and keeps its current value.
        Intent intent = new Intent(context, RecordingKeepAliveService.class)
                .setAction(ACTION_UPDATE)
                .putExtra(EXTRA_TICKING, ticking);
        if (title != null) intent.putExtra(EXTRA_TITLE, title);
        if (text != null) intent.putExtra(EXTRA_TEXT, text);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Uses startForegroundService so that an update reaching an instance that is not
                // in the foreground can promote it in its update branch.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception ignored) {
        }
    }

    // ── Notification → engine bridge ─────────────────────────────────
    public static final String ACTION_MARK = "com.jalmera.app.REC_ACTION_MARK";
    public static final String ACTION_PAUSE = "com.jalmera.app.REC_ACTION_PAUSE";
    public static final String ACTION_FINISH = "com.jalmera.app.REC_ACTION_FINISH";

    /**
     * Receives notification-button commands app-side. An action arriving
     * while no sink is registered (or whose sink throws) is kept in
     * pendingAction and replayed on the next registration.
     */
    public interface ActionSink { void onNotificationAction(String action); }

    /**
     * Both fields are static and volatile, shared by every instance and by app-side callers;
     * pendingAction holds only the latest undelivered action, so a second one overwrites the
     * first.
     */
    private static volatile ActionSink sink;
    private static volatile String pendingAction;

    public static void setActionSink(@Nullable ActionSink s) {
        sink = s;
        // A queued action is cleared before the replay, and the replay runs on the thread that
        // registers the sink.
        String queued = pendingAction;
        if (s != null && queued != null) {
            pendingAction = null;
            deliver(queued);
        }
    }

    private static void deliver(String action) {
        ActionSink s = sink;
        if (s == null) {
            pendingAction = action;
            return;
        }
        try {
            s.onNotificationAction(action);
        } catch (Exception e) {
            Log.e(TAG, "action sink threw", e);
            // An action whose sink throws stays queued and is replayed only on the next
            // setActionSink call, even if that call registers the same sink.
            pendingAction = action;
        }
    }

    public static void stop(Context context) {
        // Hand the stop to the running service instance; fall back to
        // stopService() if that start is refused.
        Intent intent = new Intent(context, RecordingKeepAliveService.class).setAction(ACTION_STOP);
        // The stop intent lets the running instance clear its state and release the wake lock; if
        // startService throws, stopService stops the service without that reset, though onDestroy
        // still releases the lock.
        try {
            context.startService(intent);
        } catch (Exception ignored) {
            context.stopService(new Intent(context, RecordingKeepAliveService.class));
        }
    }
}
