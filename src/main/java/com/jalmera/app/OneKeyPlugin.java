package com.jalmera.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Stand-in: the app's glue to a carrier one-tap sign-in service. That service is not rebuilt here
 * and the page calls no method of this plugin, so it only registers under its name.
 */
@CapacitorPlugin(name = "OneKey")
public class OneKeyPlugin extends Plugin {
}
