/*
 * Builds DeviceSpec and OsInfo from the stored Context, handing DeviceSpec the id from
 * IdGenerator; each getter creates new objects on every call.
 */
package com.tordenix.rum.android.sdk.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.info.DeviceSpec;
import com.tordenix.rum.android.sdk.info.OsInfo;

import java.util.UUID;

/**
 * The device's identity and description. The id is made once and kept in the app's preferences,
 * so it stays the same across runs.
 */
public class DeviceIdProvider {
    public static final String PREFS = "tordenix_rum_device";
    public static final String KEY_DEVICE_ID = "device.id";

    public final Context context;

    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    public static DeviceIdProvider of(Context context) {
        return new DeviceIdProvider(context);
    }

    public IdGenerator getIdGenerator() {
        return new IdGenerator(context);
    }

    public DeviceSpec getDeviceSpec() {
        return new DeviceSpec(context, getIdGenerator().getDeviceId());
    }

    public OsInfo getOsInfo() {
        return new OsInfo(context);
    }

    public static class IdGenerator {
        public final Context context;

        public IdGenerator(Context context) {
            this.context = context;
        }

        public String getDeviceId() {
            // Locking on the class makes threads of this process check and create the id one at a
            // time, so two first calls cannot store different ids.
            synchronized (DeviceIdProvider.class) {
                SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String id = sp.getString(KEY_DEVICE_ID, null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so the next getString in this process already sees the new id.
                    sp.edit().putString(KEY_DEVICE_ID, id).apply();
                }
                return id;
            }
        }
    }
}
