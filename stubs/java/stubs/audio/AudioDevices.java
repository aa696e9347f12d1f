package stubs.audio;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.AppHost;

/**
 * Stand-in for the device's audio hardware: the audio devices present (the built-in speaker and
 * microphone, wired headsets, Bluetooth headsets), held in Robolectric's AudioManager shadow as the
 * outputs, inputs and communication devices the platform reports. Adding or removing one tells the
 * app's AudioDeviceCallback, as the platform does when a headset is plugged in, paired or lost.
 *
 * <p>The start command's {@code audio=speaker,bluetooth} arg names the devices present at start
 * (default {@code speaker}); the host actions {@code {"host":"addAudioDevice","kind":"wired"}} and
 * {@code {"host":"removeAudioDevice","kind":"bluetooth"}} add or remove one while the app runs.
 */
public final class AudioDevices {
    private static final List<Device> present = new ArrayList<>();
    private static int nextId = 1;

    private AudioDevices() {}

    /** One device as the platform lists it: its outputs, inputs and the output used for calls. */
    private static final class Device {
        final String kind;
        final List<AudioDeviceInfo> outputs = new ArrayList<>();
        final List<AudioDeviceInfo> inputs = new ArrayList<>();
        final AudioDeviceInfo communication;

        Device(String kind) {
            this.kind = kind;
            switch (kind) {
                case "speaker":
                    communication = output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker");
                    input(AudioDeviceInfo.TYPE_BUILTIN_MIC, "Microphone");
                    break;
                case "wired":
                    communication = output(AudioDeviceInfo.TYPE_WIRED_HEADSET, "Wired headset");
                    input(AudioDeviceInfo.TYPE_WIRED_HEADSET, "Wired headset");
                    break;
                case "bluetooth":
                    output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Bluetooth headset");
                    communication = output(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Bluetooth headset");
                    input(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Bluetooth headset");
                    break;
                default:
                    throw new IllegalArgumentException("no audio device kind " + kind);
            }
        }

        private AudioDeviceInfo output(int type, String name) {
            AudioDeviceInfo info = port(type, name, AudioPort.ROLE_SINK);
            outputs.add(info);
            return info;
        }

        private void input(int type, String name) {
            AudioDeviceInfo info = port(type, name, AudioPort.ROLE_SOURCE);
            // An input port carries the platform's input device type.
            ReflectionHelpers.setField(ReflectionHelpers.getField(info, "mPort"), "mType",
                    AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type));
            inputs.add(info);
        }

        private static AudioDeviceInfo port(int type, String name, int role) {
            AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
            Object port = ReflectionHelpers.getField(info, "mPort");
            ReflectionHelpers.setField(port, "mName", name);
            ReflectionHelpers.setField(port, "mRole", role);
            ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", nextId++);
            return info;
        }
    }

    /** Registers the add/remove actions and puts the arg's devices in place before the app starts. */
    public static void install() {
        AppHost.actions.put("addAudioDevice", line -> add(line.optString("kind")));
        AppHost.actions.put("removeAudioDevice", line -> remove(line.optString("kind")));
        AppHost.beforeStart.add(() -> {
            for (String kind : AppHost.args.getOrDefault("audio", "speaker").split(",")) {
                if (!kind.isBlank()) add(kind.trim());
            }
        });
    }

    private static AudioManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    }

    /** Plugs a device in; the callbacks hear of it once, with its last output. */
    public static void add(String kind) {
        Device device = new Device(kind);
        present.add(device);
        ShadowAudioManager audio = shadowOf(manager());
        for (AudioDeviceInfo in : device.inputs) audio.addInputDevice(in, false);
        audio.addAvailableCommunicationDevice(device.communication, false);
        for (int i = 0; i < device.outputs.size(); i++) {
            // Only the last output reaches the callbacks. The platform, by contrast, gives
            // onAudioDevicesAdded every added input and output in one array.
            audio.addOutputDevice(device.outputs.get(i), i == device.outputs.size() - 1);
        }
    }

    /** Takes away the last added device of this kind; a call routed to it loses its device. */
    public static void remove(String kind) {
        Device device = null;
        for (Device d : present) if (d.kind.equals(kind)) device = d;
        if (device == null) throw new IllegalArgumentException("no " + kind + " audio device present");
        present.remove(device);
        AudioManager manager = manager();
        if (manager.getCommunicationDevice() == device.communication) manager.clearCommunicationDevice();
        ShadowAudioManager audio = shadowOf(manager);
        audio.removeAvailableCommunicationDevice(device.communication, false);
        for (AudioDeviceInfo in : device.inputs) audio.removeInputDevice(in, false);
        for (int i = 0; i < device.outputs.size(); i++) {
            audio.removeOutputDevice(device.outputs.get(i), i == device.outputs.size() - 1);
        }
    }
}
