package com.tordenix.rum.android.sdk.url;

import android.net.Uri;

import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.propagation.Propagator;
import com.tordenix.rum.android.sdk.propagation.TraceHeaderInjector;
import com.tordenix.rum.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Ignores the SDK's own uploads (requests to the collector's host). Adds trace headers when the
 * network trace configuration is enabled and the url starts with one of its "allowedUrls": one
 * header for each of its "propagatorTypes" that the SDK knows (sw8).
 */
public class DefaultResourceUrlHandler implements ResourceUrlHandler {
    public final Options options;

    public DefaultResourceUrlHandler(Options options) {
        this.options = options;
    }

    @Override
    public boolean isIgnored(String url) {
        // Only the host is compared, case-insensitively, so any scheme, port or path on the
        // collector's host is ignored. A url with no host is never ignored.
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(options.getHost());
    }

    @Override
    public PropagationResult getPropagation(String url) {
        // A missing or mistyped key turns propagation off instead of failing. Before start() the
        // map is empty, which also means off.
        Map<String, Object> trace = ConfigManager.getInstance().getNetworkTraceConfig();
        if (!Boolean.TRUE.equals(trace.get("enable")) || !(trace.get("allowedUrls") instanceof List)
                || !(trace.get("propagatorTypes") instanceof List)) {
            return new PropagationResult(false, null);
        }
        for (Object allowed : (List<?>) trace.get("allowedUrls")) {
            if (allowed != null && url.startsWith(allowed.toString())) {
                Uri uri = Uri.parse(url);
                // Without a port in the url, the scheme's default is the one connected to.
                int port = uri.getPort() != -1 ? uri.getPort() : "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
                List<Propagator> propagators = new ArrayList<>();
                // Unknown types are skipped. If none is known, the result is off even though the
                // url matched.
                for (Object type : (List<?>) trace.get("propagatorTypes")) {
                    if ("sw8".equals(type)) {
                        propagators.add(TraceHeaderInjector.create(options.getServiceId(), uri.getHost(), port));
                    }
                }
                return new PropagationResult(!propagators.isEmpty(), propagators);
            }
        }
        return new PropagationResult(false, null);
    }
}
