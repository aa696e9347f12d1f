package com.tordenix.rum.android.sdk.url;

import com.tordenix.rum.android.sdk.propagation.Propagator;

import java.util.Collections;
import java.util.List;

/** Whether a request gets trace headers, and by which propagators. */
public class PropagationResult {
    public final boolean enabled;
    public final List<Propagator> propagators;

    public PropagationResult(boolean enabled, List<Propagator> propagators) {
        this.enabled = enabled;
        // A null list becomes an empty one, so callers can iterate without a check. enabled is
        // kept exactly as given.
        this.propagators = propagators == null ? Collections.emptyList() : propagators;
    }
}
