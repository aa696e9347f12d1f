/*
 * Times the phases of one OkHttp call and reports them as the network status of a RUM resource.
 * ResourceEventListenerFactory creates a listener per call. It generates a resource id and stores
 * it in a static weak map keyed by the Call, so OkHttpResourceInterceptor can find it. When
 * capture is off or the URL is ignored, the factory removes the id and returns only the delegate
 * listener. Each ResourceEventListener callback first calls super and the delegate, then stamps
 * its phase time with TimeUtils.now(). On callEnd or callFailed, report sends all times to
 * ResourceManager and finishes the resource.
 */
package com.tordenix.rum.android.sdk.okhttp;

import com.tordenix.rum.android.sdk.time.TimeUtils;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.url.ResourceUrlHandler;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.NetStatusBean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * EventListener 是 okhttp3 提供的用于监听请求执行情况的抽象类。
 * 可以用来监听整个请求的执行流程中的关键事件和错误信息，方便定位问题。
 */
public class ResourceEventListener extends EventListener {
    public static String TAG = "ResourceEventListener";
    /**
     * Set in callStart from the host of the call's request URL.
     */
    public String requestHost = null;
    /**
     * A value of -1 marks a phase that was never reached, and it is reported as -1. For example, a
     * call on a pooled connection gets no DNS, TCP or TLS callbacks, so those six times stay -1.
     */
    public long callStartTime = -1, requestStartTime = -1;
    public long responseStartTime = -1, responseEndTime = -1;
    public long dnsEndTime = -1, dnsStartTime = -1;
    public long sslEndTime = -1, sslStartTime = -1;
    public long tcpStartTime = -1, tcpEndTime = -1;
    /**
     * This is the same id the factory stored for the interceptor, so these timings and the
     * interceptor's params land on one resource.
     */
    public final String resourceId;
    /**
     * Gets every event before this listener records its time, so the app's own listener keeps
     * working.
     */
    public final EventListener delegate;
    final public boolean recordPort;
    /**
     * Stays null unless recordPort is true.
     */
    public Integer requestPort;

    public ResourceEventListener(String resourceId, Boolean recordPort, EventListener delegate) {
        Logger.d(TAG, "Factory create:" + resourceId);
        this.recordPort = recordPort;
        this.resourceId = resourceId;
        this.delegate = delegate;
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * 整理网络耗时数据
     */
    public final void report() {
        // Called from callEnd and callFailed; fetchStartTime is taken from callStartTime.
        NetStatusBean netResourceBean = new NetStatusBean();
        netResourceBean.requestHost = requestHost;
        netResourceBean.fetchStartTime = callStartTime;
        netResourceBean.responseStartTime = responseStartTime;

        netResourceBean.responseEndTime = responseEndTime;
        netResourceBean.dnsEndTime = dnsEndTime;
        netResourceBean.dnsStartTime = dnsStartTime;
        netResourceBean.sslEndTime = sslEndTime;

        netResourceBean.sslStartTime = sslStartTime;
        netResourceBean.tcpStartTime = tcpStartTime;
        netResourceBean.tcpEndTime = tcpEndTime;
        netResourceBean.requestStartTime = requestStartTime;

        netResourceBean.requestPort = requestPort;
        ResourceManager.getInstance().addNetStatus(resourceId, netResourceBean);
        // addNetStatus comes before finishResource, so the timings are attached before the
        // resource is finished.
        ResourceManager.getInstance().finishResource(resourceId);
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        delegate.callEnd(call);
        report();

    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        delegate.callFailed(call, ioe);
        report();
    }

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        delegate.callStart(call);
        // Read from the call's original request, before any interceptor replaces it.
        requestHost = call.request().url().host();
        callStartTime = TimeUtils.now();
    }

    @Override
    public void canceled(Call call) {
        super.canceled(call);
        delegate.canceled(call);
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        delegate.connectEnd(call, inetSocketAddress, proxy, protocol);
        // Only set when OkHttp opens a new connection; a failed attempt leaves tcpEndTime at -1
        // unless a later route connects.
        tcpEndTime = TimeUtils.now();
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        delegate.connectStart(call, inetSocketAddress, proxy);
        tcpStartTime = TimeUtils.now();
        // The port comes from HttpUrl.port(), which falls back to the scheme's default, so an
        // https URL with no explicit port gives 443.
        if(recordPort) {
            requestPort = call.request().url().port();
        }
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
        delegate.connectionAcquired(call, connection);
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
        delegate.connectionReleased(call, connection);
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        delegate.dnsEnd(call, domainName, inetAddressList);
        dnsEndTime = TimeUtils.now();
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        delegate.dnsStart(call, domainName);
        dnsStartTime = TimeUtils.now();
    }

    @Override
    public void proxySelectEnd(Call call, HttpUrl httpUrl, List<Proxy> proxies) {
        super.proxySelectEnd(call, httpUrl, proxies);
        delegate.proxySelectEnd(call, httpUrl, proxies);
    }

    @Override
    public void proxySelectStart(Call call, HttpUrl httpUrl) {
        super.proxySelectStart(call, httpUrl);
        delegate.proxySelectStart(call, httpUrl);
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        delegate.requestBodyEnd(call, byteCount);
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        delegate.requestBodyStart(call);
    }

    @Override
    public void requestFailed(Call call, IOException ioe) {
        super.requestFailed(call, ioe);
        delegate.requestFailed(call, ioe);
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        delegate.requestHeadersEnd(call, request);
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        delegate.requestHeadersStart(call);
        // Request start is taken when the request headers begin to be written, not when the call
        // starts.
        requestStartTime = TimeUtils.now();
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        delegate.responseBodyEnd(call, byteCount);
        // Set only when OkHttp reports the end of the response body, so a body that never reaches
        // that point leaves it at -1.
        responseEndTime = TimeUtils.now();
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        delegate.responseBodyStart(call);
    }

    @Override
    public void responseFailed(Call call, IOException ioe) {
        super.responseFailed(call, ioe);
        delegate.responseFailed(call, ioe);
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        delegate.responseHeadersEnd(call, response);
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        delegate.responseHeadersStart(call);
        // Marks the start of the response headers, after the request has been sent.
        responseStartTime = TimeUtils.now();
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        delegate.secureConnectEnd(call, handshake);
        sslEndTime = TimeUtils.now();
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        delegate.secureConnectStart(call);
        // Only set for TLS connections, so a plain http call keeps both ssl times at -1.
        sslStartTime = TimeUtils.now();
    }

    public static class ResourceEventListenerFactory implements Factory {

        /**
         * Static and keyed by Call, so it spans all clients and is the only link from a call's
         * listener to its interceptor. Its keys are weak, so a call that never reaches the
         * interceptor is not kept.
         */
        public final static Map<Call, String> resourceIds = Collections.synchronizedMap(new WeakHashMap<Call, String>());

        /**
         * Passed to each listener the factory creates.
         */
        public final boolean recordPort;
        final public ResourceUrlHandler urlHandler;

        /**
         * The listener forwarded to when there is no delegate factory. create keeps the listener it
         * picks in a local, so concurrent create calls do not share it.
         */
        public EventListener listener = new NoOpEventListener();
        /**
         * The client's previous factory. When it is null, the no-op listener field is forwarded to
         * instead.
         */
        final public Factory delegateFactory;

        public static String getResourceId(Call call) {
            // Returns null when no id is stored, including after create removed it because capture
            // was off or the URL was ignored.
            return resourceIds.get(call);
        }

        public static void removeResourceId(Call call) {
            resourceIds.remove(call);
        }

        public ResourceEventListenerFactory(
                boolean recordPort,
                ResourceUrlHandler urlHandler,
                Factory delegateFactory) {
            this.recordPort = recordPort;
            this.urlHandler = urlHandler;
            this.delegateFactory = delegateFactory;
        }

        @Override
        public EventListener create(Call call) {
            String url = call.request().url().toString();
            // A new id is made for every call and stored before the checks below, which remove it
            // again when capture is skipped for this call.
            String resourceId = UUID.randomUUID().toString();
            resourceIds.put(call, resourceId);
            Logger.log(getTag(), "Factory.create called for URL: " + url + ", generated resourceId: " + resourceId);



            EventListener listener = this.listener;
            if (delegateFactory != null) {
                // The delegate listener is created for every call, skipped ones included, so the
                // app's own listener always runs.
                listener = delegateFactory.create(call);
            }

            CaptureOkHttp3Service captureService = CaptureOkHttp3Service.getInstance();
            // Returning the bare delegate adds no timing for this call, and the id is dropped so
            // no entry is left in the map.
            if (captureService == null || !captureService.isEnabled()) {
                resourceIds.remove(call);
                return listener;
            }

            if (urlHandler != null) {
                if (urlHandler.isIgnored(url)) {
                    resourceIds.remove(call);
                    return listener;
                }
            }
            Logger.log(getTag(), "Creating new ResourceEventListener for " + url);
            // Only this path links the call's id to a timing listener, which finishes the resource
            // on callEnd or callFailed.
            return new ResourceEventListener(resourceId, recordPort, listener);

        }

        public static class NoOpEventListener extends EventListener {}
    }
}
