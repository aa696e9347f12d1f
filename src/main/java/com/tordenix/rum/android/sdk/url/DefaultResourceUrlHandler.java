package com.tordenix.rum.android.sdk.url;

import android.net.Uri;

import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.propagation.Propagator;
import com.tordenix.rum.android.sdk.propagation.TraceHeaderInjector;
import com.tordenix.rum.config.ConfigManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Ignores the SDK's own uploads (requests to the collector's host). Adds the sw8 header when the
 * network trace configuration is enabled and the url starts with one of its "allowedUrls".
 */
public class DefaultResourceUrlHandler implements ResourceUrlHandler {
    public final Options options;

    public DefaultResourceUrlHandler(Options options) {
        this.options = options;
    }

    @Override
    public boolean isIgnored(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(options.getHost2());
    }

    @Override
    public PropagationResult getPropagation(String url) {
        Map<String, Object> trace = ConfigManager.getInstance().getNetworkTraceConfig();
        if (!Boolean.TRUE.equals(trace.get("enable")) || !(trace.get("allowedUrls") instanceof List)) {
            return new PropagationResult(false, null);
        }
        for (Object allowed : (List<?>) trace.get("allowedUrls")) {
            if (allowed != null && url.startsWith(allowed.toString())) {
                Uri uri = Uri.parse(url);
                Propagator sw8 = TraceHeaderInjector.create(options.getAppVersion2(), uri.getHost(), uri.getPort());
                return new PropagationResult(true, Collections.singletonList(sw8));
            }
        }
        return new PropagationResult(false, null);
    }
}
