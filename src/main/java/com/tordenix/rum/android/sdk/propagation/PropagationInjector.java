package com.tordenix.rum.android.sdk.propagation;

import android.net.Uri;

import com.tordenix.rum.android.sdk.event.RumEvent;

import java.util.List;

/** Rebuilds a request with the headers of each propagator added. */
public class PropagationInjector {
    /** Builds requests of one HTTP library without this class depending on it. */
    public interface RequestAdapter {
        <T> T newBuilder();

        <T> T build(T builder);

        <T> void addHeader(T builder, String key, String value);
    }

    @SuppressWarnings("unchecked")
    public static <R> R inject(R request, Uri uri, RumEvent span, List<Propagator> propagators, RequestAdapter adapter) {
        // With no propagators the request itself is returned, not rebuilt.
        if (propagators == null || propagators.isEmpty()) {
            return request;
        }
        Object builder = adapter.newBuilder();
        for (Propagator propagator : propagators) {
            // Every propagator writes onto the same builder, in list order.
            propagator.inject(builder, adapter::addHeader, span);
        }
        return (R) adapter.build(builder);
    }
}
