/*
 * Holds a device description: the caller's id and the screen size are fixed at construction, while
 * brand, model, device name and CPU architecture are read from the platform's Build constants on
 * each call.
 */
package com.tordenix.rum.android.sdk.info;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/** The device's id, brand, model, name, CPU architecture and screen resolution ("WxH"). */
public class DeviceSpec {
    public final String deviceId;
    public final String screenResolution;

    public DeviceSpec(Context context, String deviceId) {
        this.deviceId = deviceId;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixel size from the display metrics at construction, e.g. width 1080 and height 2400
        // give "1080x2400".
        this.screenResolution = metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getName() {
        return Build.DEVICE;
    }

    public String getArch() {
        // The first supported ABI is the preferred one; os.arch is used only when the list is
        // empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : System.getProperty("os.arch");
    }

    public String getScreenResolution() {
        return screenResolution;
    }
}
