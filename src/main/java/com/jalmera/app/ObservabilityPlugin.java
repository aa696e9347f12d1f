package com.jalmera.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tordenix.rum.android.sdk.AlibabaCloudRum;

import java.util.HashMap;
import java.util.Map;

/** The page's telemetry calls (JS name Observability), reported through the monitoring SDK. */
@CapacitorPlugin(name = "Observability")
public class ObservabilityPlugin extends Plugin {
    /**
     * The service id is passed both to setServiceId and as start's last argument.
     */
    static final String SERVICE_ID = "jalmera-android";
    static final String WORKSPACE = "jalmera";
    static final String COLLECTOR_ENDPOINT = "https://rum-collector.example";

    /** Starts the SDK; start needs the service id and workspace set before it. */
    @PluginMethod
    public void enableTelemetry(PluginCall call) {
        AlibabaCloudRum.setServiceId(SERVICE_ID);
        AlibabaCloudRum.setWorkspace(WORKSPACE);
        AlibabaCloudRum.start(getContext(), COLLECTOR_ENDPOINT, SERVICE_ID);
        call.resolve();
    }

    /** A custom event named by the event, grouped by the module, with the props as its value. */
    @PluginMethod
    public void track(PluginCall call) {
        JSObject props = call.getObject("props", new JSObject());
        // Props go as their JSON text. A missing event or module becomes "". Every event is
        // reported at level "info".
        AlibabaCloudRum.setCustomEvent(call.getString("event", ""), "info", call.getString("module", ""), props.toString(), null);
        call.resolve();
    }

    /** The user hash becomes the user name, the tier the user's extra info. */
    @PluginMethod
    public void setUser(PluginCall call) {
        // A missing userHash sets an empty user name.
        AlibabaCloudRum.setUserName(call.getString("userHash", ""));
        Map<String, Object> info = new HashMap<>();
        // A missing tier is stored as "".
        info.put("tier", call.getString("tier", ""));
        AlibabaCloudRum.setUserExtraInfo(info);
        call.resolve();
    }
}
