package stubs.recording;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.service.notification.StatusBarNotification;

import com.jalmera.app.RecordingKeepAliveService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import stubs.backend.UploadGateway;
import stubs.host.AppHost;

/**
 * Stand-in for the device around a recording, for the start command: the microphone
 * ({@link Microphone}, args mic=WAV and micSpeed=N), the free space of the app's storage (arg
 * freeMb=N, 8192 by default), the calendar ({@link CalendarProvider}), a validated network, and
 * Android starting the app's keep-alive service when the app asks for it. Host actions act as the
 * device and the user: {"host":"mic","wav":PATH,"speed":N}, {"host":"micFail"}, {"host":"freeSpace","mb":N},
 * {"host":"focusLoss"}, {"host":"unplug"}, {"host":"network","available":BOOL},
 * {"host":"notifications"}, {"host":"tapAction","index":N}, {"host":"swipeAway"} and
 * {"host":"files"} (lists files/recordings-v1 with sizes and SHA-256).
 */
public final class RecordingDevice {
    private static ServiceController<RecordingKeepAliveService> keepAlive;
    private static final Set<Intent> handled = Collections.newSetFromMap(new IdentityHashMap<>());
    private static Network lastNetwork;

    private RecordingDevice() {
    }

    public static void install() {
        UploadGateway.install();
        AppHost.beforeStart.add(() -> {
            try {
                Microphone.install(Double.parseDouble(AppHost.args.getOrDefault("micSpeed", "1")));
                if (AppHost.args.containsKey("mic")) Microphone.hear(Path.of(AppHost.args.get("mic")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            setFreeMb(Long.parseLong(AppHost.args.getOrDefault("freeMb", "8192")));
            Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
            setNetwork(true);
            new Handler(Looper.getMainLooper()).post(RecordingDevice::pumpServices);
        });
        AppHost.actions.put("mic", line -> {
            try {
                if (line.has("speed")) Microphone.install(line.getDouble("speed"));
                Microphone.hear(Path.of(line.getString("wav")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        AppHost.actions.put("micFail", line -> Microphone.fail());
        AppHost.actions.put("freeSpace", line -> setFreeMb(line.optLong("mb")));
        // The transient loss goes straight to the listener of the last focus request, with no
        // other app taking focus as on a device.
        AppHost.actions.put("focusLoss", line -> shadowOf(audio()).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT));
        AppHost.actions.put("unplug", line -> app().sendBroadcast(
                new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setPackage(app().getPackageName())));
        AppHost.actions.put("network", line -> {
            setNetwork(line.optBoolean("available", true));
            ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                // Every registered callback is told, whatever request it registered with, whereas
                // Android calls only callbacks whose request the network matches.
                if (line.optBoolean("available", true)) callback.onAvailable(lastNetwork);
                else callback.onLost(lastNetwork);
            }
        });
        AppHost.actions.put("notifications", line -> {
            for (StatusBarNotification n : shadowOf(notifications()).getActiveNotifications()) {
                Notification notification = n.getNotification();
                PendingIntent content = notification.contentIntent;
                Intent target = content == null ? null : shadowOf(content).getSavedIntent();
                System.out.println("DEVICE notification " + n.getId() + " title="
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " text="
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " actions="
                        + (notification.actions == null ? 0 : notification.actions.length) + " opens="
                        + (target == null ? null : target.getData() != null ? target.getData() : target.getComponent()));
            }
        });
        AppHost.actions.put("tapAction", line -> {
            try {
                Notification ongoing = shadowOf(notifications()).getNotification(19779);
                ongoing.actions[line.optInt("index")].actionIntent.send();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        AppHost.actions.put("swipeAway", line -> {
            // onTaskRemoved gets an empty Intent here, not the task's root intent that Android
            // passes.
            if (keepAlive != null) keepAlive.get().onTaskRemoved(new Intent());
        });
        AppHost.actions.put("files", line -> {
            try (Stream<Path> files = Files.walk(new File(app().getFilesDir(), "recordings-v1").toPath())) {
                files.filter(Files::isRegularFile).sorted().forEach(RecordingDevice::printFile);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Free space of the app's storage, as StatFs reports it. */
    public static void setFreeMb(long mb) {
        int blocks = (int) (mb * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(app().getFilesDir(), Math.max(blocks, 1 << 20), blocks, blocks);
    }

    private static void setNetwork(boolean available) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        Network active = cm.getActiveNetwork();
        if (active != null) lastNetwork = active;
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Losing the network only strips the internet and validated capabilities from the same
        // Wi-Fi network, which stays the active one; on a device a lost network goes away.
        if (available) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(lastNetwork, caps);
    }

    /** Android runs the keep-alive service for each start the app (or a notification button) asks. */
    private static void pumpServices() {
        // Started intents are polled every 50 ms, and only those aimed at
        // RecordingKeepAliveService run; Android delivers each start itself and runs any service.
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            if (!handled.add(intent) || intent.getComponent() == null
                    || !RecordingKeepAliveService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (keepAlive == null) keepAlive = Robolectric.buildService(RecordingKeepAliveService.class, intent).create();
            keepAlive.withIntent(intent).startCommand(0, handled.size());
            if (shadowOf(keepAlive.get()).isStoppedBySelf()) {
                keepAlive.destroy();
                keepAlive = null;
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(RecordingDevice::pumpServices, 50);
    }

    private static void printFile(Path file) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            System.out.println("DEVICE file " + file.getParent().getFileName() + "/" + file.getFileName()
                    + " " + Files.size(file) + " bytes sha256=" + hex);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static AudioManager audio() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
