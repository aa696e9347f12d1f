package com.jalmera.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** checkUpdate and triggerSelfUpdate for the page's bridge script (JS name MnemoNative). */
@CapacitorPlugin(name = "MnemoNative")
public class MnemoNativePlugin extends Plugin {
    @PluginMethod
    public void checkUpdate(PluginCall call) {
        call.reject("not available", "UNAVAILABLE");
    }

    @PluginMethod
    public void triggerSelfUpdate(PluginCall call) {
        call.reject("not available", "UNAVAILABLE");
    }
}
