/*
 * Gives each Robolectric test the same starting point: the SDK's start and stop flags, its shared
 * options, its OpenTelemetry attributes and producer, and the collected events are all put back
 * before the test runs. start() then brings the SDK up with fixed ids against the collector.
 * awaitEvent() polls the collector's event list until one event matches a predicate, and field()
 * builds that predicate.
 */
package com.tordenix.rum.android.sdk;

import com.tordenix.rum.android.sdk.config.ApplicationHolder;
import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.core.ConfigChangeListener;
import com.tordenix.rum.android.sdk.otel.OtelManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

import stubs.backend.Collector;

/** Puts the SDK's process-wide state back to a fresh process's, and waits on the collector. */
public final class RumTestSupport {
    private RumTestSupport() {
    }

    public static void reset() throws Exception {
        if (ConfigChangeListener.INSTANCE != null) {
            // Stops any config listener that an earlier start left running before the rest of the
            // state is cleared.
            ConfigChangeListener.INSTANCE.stop();
        }
        AlibabaCloudRum.sdkStarted.set(false);
        AlibabaCloudRum.sdkStopped.set(false);
        Options fresh = new Options();
        // getFields() returns only public fields. Each non-static one is copied from a newly built
        // Options onto the shared instance, so the singleton keeps its identity while its values
        // go back to their defaults.
        for (Field field : Options.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.set(Options.getInstance(), field.get(fresh));
            }
        }
        OtelManager.attributes.clear();
        OtelManager.producer = null;
        ApplicationHolder.application = null;
        Collector.start();
        // The list is cleared after the collector has started, so a test begins with no collected
        // events.
        Collector.events.clear();
    }

    /** Starts the SDK with service id "svc" and workspace "ws", reporting to the collector stand-in. */
    public static void start() {
        AlibabaCloudRum.setServiceId("svc");
        AlibabaCloudRum.setWorkspace("ws");
        AlibabaCloudRum.start(RuntimeEnvironment.getApplication(), "https://rum-collector.example", "svc");
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), and returns the first event the predicate
     * accepts. If none matches in that time, the test fails with an AssertionError.
     */
    public static Collector.Event awaitEvent(Predicate<Collector.Event> matching) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Collector.Event event : Collector.events) {
                if (matching.test(event)) {
                    return event;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such event reached the collector");
    }

    public static Predicate<Collector.Event> field(String key, String value) {
        // For a missing key, optString gives null and value.equals(null) is false, so an event
        // without the key never matches.
        return event -> value.equals(event.fields.optString(key, null));
    }
}
