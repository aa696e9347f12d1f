package com.jalmera.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The page's telemetry calls (JS name Observability), reported through the monitoring SDK. */
@CapacitorPlugin(name = "Observability")
public class ObservabilityPlugin extends Plugin {
    @PluginMethod
    public void enableTelemetry(PluginCall call) {
        call.reject("not available", "UNAVAILABLE");
    }

    @PluginMethod
    public void track(PluginCall call) {
        call.reject("not available", "UNAVAILABLE");
    }

    @PluginMethod
    public void setUser(PluginCall call) {
        call.reject("not available", "UNAVAILABLE");
    }
}
