package com.tordenix.rum.android.sdk.propagation;

import com.tordenix.rum.android.sdk.event.RumEvent;

/** Writes a trace header for the given event onto an outgoing request's carrier. */
public interface Propagator {
    <C> void inject(C carrier, HeaderSetter<C> setter, RumEvent span);
}
