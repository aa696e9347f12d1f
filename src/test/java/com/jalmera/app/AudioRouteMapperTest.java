/*
 * Plain JUnit tests of the pure route rules. kindOf groups device type codes into earpiece,
 * speaker, bluetooth, wired or other. pickCommunicationDevice returns the index, within a type
 * array, of the device a route should use, or -1 when there is none. shouldFallbackToDefault says
 * when a headset route has no headset left to use.
 */
package com.jalmera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
import static android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET;

import org.junit.Test;

public class AudioRouteMapperTest {
    /**
     * Device type codes given as raw numbers because the static imports name no constant for them.
     */
    private static final int BLE_HEADSET = 26;
    private static final int BLE_SPEAKER = 27;
    private static final int USB_HEADSET = 22;

    @Test
    public void mapsDeviceTypesToKinds() {
        assertEquals("earpiece", AudioRouteMapper.kindOf(TYPE_BUILTIN_EARPIECE));
        assertEquals("speaker", AudioRouteMapper.kindOf(TYPE_BUILTIN_SPEAKER));
        for (int t : new int[] {TYPE_BLUETOOTH_SCO, TYPE_BLUETOOTH_A2DP, BLE_HEADSET, BLE_SPEAKER}) {
            assertEquals("bluetooth", AudioRouteMapper.kindOf(t));
        }
        for (int t : new int[] {TYPE_WIRED_HEADSET, TYPE_WIRED_HEADPHONES, USB_HEADSET}) {
            assertEquals("wired", AudioRouteMapper.kindOf(t));
        }
        assertEquals("other", AudioRouteMapper.kindOf(TYPE_BUILTIN_MIC));
    }

    @Test
    public void headsetPickFollowsTypePriorityNotListOrder() {
        int[] all = {TYPE_BLUETOOTH_A2DP, TYPE_WIRED_HEADSET, BLE_HEADSET, TYPE_BUILTIN_SPEAKER, TYPE_BLUETOOTH_SCO};
        // In all, index 4 (Bluetooth SCO) wins over the BLE headset at 2, the wired headset at 1
        // and A2DP at 0. The pairs below show BLE over wired, USB over A2DP and A2DP over speaker,
        // each at index 1.
        assertEquals(4, AudioRouteMapper.pickCommunicationDevice(all, "headset"));
        assertEquals(1, AudioRouteMapper.pickCommunicationDevice(new int[] {TYPE_WIRED_HEADSET, BLE_HEADSET}, "headset"));
        assertEquals(1, AudioRouteMapper.pickCommunicationDevice(new int[] {TYPE_BLUETOOTH_A2DP, USB_HEADSET}, "headset"));
        assertEquals(1, AudioRouteMapper.pickCommunicationDevice(new int[] {TYPE_BUILTIN_SPEAKER, TYPE_BLUETOOTH_A2DP}, "headset"));
        // The speaker route picks the built-in speaker at index 3.
        assertEquals(3, AudioRouteMapper.pickCommunicationDevice(all, "speaker"));
    }

    @Test
    public void pickFindsNothingForAutoOrAMissingDevice() {
        // auto never picks a device, and a route with no matching device, or a null array, also
        // gives -1.
        assertEquals(-1, AudioRouteMapper.pickCommunicationDevice(new int[] {TYPE_BUILTIN_SPEAKER}, "auto"));
        assertEquals(-1, AudioRouteMapper.pickCommunicationDevice(new int[] {TYPE_BUILTIN_SPEAKER, TYPE_BUILTIN_EARPIECE}, "headset"));
        assertEquals(-1, AudioRouteMapper.pickCommunicationDevice(new int[] {TYPE_BLUETOOTH_SCO}, "speaker"));
        assertEquals(-1, AudioRouteMapper.pickCommunicationDevice(null, "speaker"));
    }

    @Test
    public void onlyAHeadsetRouteWithNoHeadsetLeftFallsBack() {
        int[] speakerOnly = {TYPE_BUILTIN_SPEAKER, TYPE_BUILTIN_EARPIECE};
        assertFalse(AudioRouteMapper.hasHeadset(speakerOnly));
        // Only a headset route falls back, when no headset is present or the array is null; a USB
        // headset or A2DP alone counts as a headset, and speaker and auto never fall back.
        assertTrue(AudioRouteMapper.shouldFallbackToDefault("headset", speakerOnly));
        assertTrue(AudioRouteMapper.shouldFallbackToDefault("headset", null));
        assertFalse(AudioRouteMapper.shouldFallbackToDefault("headset", new int[] {TYPE_BUILTIN_SPEAKER, USB_HEADSET}));
        assertFalse(AudioRouteMapper.shouldFallbackToDefault("headset", new int[] {TYPE_BLUETOOTH_A2DP}));
        assertFalse(AudioRouteMapper.shouldFallbackToDefault("speaker", speakerOnly));
        assertFalse(AudioRouteMapper.shouldFallbackToDefault("auto", speakerOnly));
    }
}
