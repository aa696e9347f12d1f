/*
 * Propagates trace context on outgoing requests by writing one header built from the event's trace
 * and segment ids plus Base64-encoded app name, package name, service name and host:port. Service
 * name, host and port are fixed per instance at construction, while app name and package name are
 * read from the Options singleton's context on every inject.
 */
package com.tordenix.rum.android.sdk.propagation;

import android.util.Base64;

import com.tordenix.rum.android.sdk.util.AppInfoUtils;
import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.event.RumEvent;

public class TraceHeaderInjector implements Propagator {

    public static final String separator = "-";

    public String serviceName;
    public String host;
    public Integer port;

    public TraceHeaderInjector(String serviceName, String host, Integer port) {
        this.serviceName = serviceName;
        this.host = host;
        this.port = port;
    }

    public static TraceHeaderInjector create(String serviceName, String host, Integer port) {
        return new TraceHeaderInjector(serviceName, host, port);
    }

    /**
     * Writes the sw8 header in the form
     * 1-{traceId}-{segmentId}-0-base64(app name)-base64(package name)-base64(serviceName)-base64(host:port)
     */
    @Override
    public <C> void inject(C carrier, HeaderSetter<C> setter, RumEvent span) {
        // build sw8
        String propagateHeader = "1" + separator
                + span.getTraceId() + separator
                + span.getSegmentId() + separator
                + "0" + separator
                + encodeBase64(AppInfoUtils.getAppName(Options.getInstance().getContext())) + separator
                + encodeBase64(AppInfoUtils.getPackageName(Options.getInstance().getContext())) + separator
                + encodeBase64(serviceName) + separator
                + encodeBase64(host + ":" + port);
        // A null serviceName yields an empty field, but a null host or port is concatenated as the
        // text "null" (for example "null:443") before encoding.
        setter.set(carrier, "sw8", propagateHeader);

    }

    public final String encodeBase64(String msg) {
        if (msg == null) {
            return "";
        }
        // NO_WRAP keeps line breaks out of the header value. getBytes uses the platform default
        // charset.
        return Base64.encodeToString(msg.getBytes(), Base64.NO_WRAP);
    }

    public final String decodeBase64(String base64) {
        // Null or empty input gives an empty string, and malformed Base64 makes Base64.decode
        // throw IllegalArgumentException.
        if (base64 == null || base64.isEmpty()) {
            return "";
        }
        return new String(Base64.decode(base64, Base64.NO_WRAP));
    }
}
