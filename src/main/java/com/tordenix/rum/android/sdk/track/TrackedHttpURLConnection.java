/*
 * Wraps an HttpURLConnection so one request becomes one resource in ResourceManager. Calls that
 * reach the network go through io, which runs begin before the delegate call and, for calls that
 * read the response, finish after it. begin and finish are synchronized and guarded by started and
 * finished, so each runs at most once no matter how many such calls the app makes. finish hands
 * over params, then net status, then finishResource. The remaining methods forward to the delegate
 * without touching the resource.
 */
package com.tordenix.rum.android.sdk.track;

import com.tordenix.rum.android.sdk.time.TimeUtils;
import com.tordenix.rum.android.sdk.util.ThrowableUtils;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An HttpURLConnection that does everything through the connection it wraps, and reports the
 * request as a resource event (ResourceManager): it starts with the first call that goes to the
 * network and ends when the response code is known, or the request failed or was disconnected.
 */
public class TrackedHttpURLConnection extends HttpURLConnection {
    public final HttpURLConnection delegate;
    /**
     * Random per-connection key that ties the start, params, net status and finish calls together.
     */
    public final String resourceId = UUID.randomUUID().toString();
    /**
     * Request fields are filled in begin, response and error fields in finish.
     */
    public final ResourceParams params = new ResourceParams();
    public final NetStatusBean net = new NetStatusBean();
    /**
     * Read and set only inside the synchronized begin and finish.
     */
    public boolean started;
    /**
     * Keeps a second response call, or a disconnect after a response, from reporting the resource
     * again.
     */
    public boolean finished;

    /**
     * A Callable that may throw IOException, so delegate method references fit io.
     */
    interface IoCall<T> {
        T call() throws IOException;
    }

    public TrackedHttpURLConnection(HttpURLConnection delegate) {
        // HttpURLConnection's constructor needs a URL; the wrapper takes the delegate's.
        super(delegate.getURL());
        this.delegate = delegate;
    }

    public synchronized void begin() {
        // Only the first network call records the request; later ones return here.
        if (started) {
            return;
        }
        started = true;
        params.url = delegate.getURL().toString();
        params.resourceMethod = delegate.getRequestMethod();
        try {
            // getRequestProperties throws IllegalStateException once the connection is connected,
            // as when the delegate was connected before wrapping; the headers are then left null.
            params.requestHeaderMap = delegate.getRequestProperties();
        } catch (IllegalStateException alreadyConnected) {
            params.requestHeaderMap = null;
        }
        net.requestHost = delegate.getURL().getHost();
        net.fetchStartTime = TimeUtils.now();
        // Fetch and request start share one timestamp; no finer timing is measured.
        net.requestStartTime = net.fetchStartTime;
        // The resource is started before any params, status or finish call for the same id.
        ResourceManager.getInstance().startResource(resourceId, params.url);
    }

    /** Ends the resource with the response's status (0 when none came) or the failure's message. */
    public synchronized void finish(int status, IOException failure) {
        // A finish before any network call, such as disconnect on an unused connection, reports
        // nothing.
        if (!started || finished) {
            return;
        }
        finished = true;
        // Response start and end share one timestamp, so the response phase has zero length.
        net.responseStartTime = net.responseEndTime = TimeUtils.now();
        // -1 marks no status and is stored as 0.
        params.resourceStatus = Math.max(status, 0);
        // Response headers, type and length are read only when a status arrived.
        if (status > 0) {
            params.responseHeaderMap = delegate.getHeaderFields();
            params.responseContentType = delegate.getContentType();
            params.responseContentLength = delegate.getContentLengthLong();
        }
        if (failure != null) {
            params.requestErrorMsg = ThrowableUtils.getMessage(failure);
            params.requestErrorStack = ThrowableUtils.getStackTraceString(failure);
        }
        // Params and net status are attached before finishResource for this id.
        ResourceManager.getInstance().addResourceParams(resourceId, params);
        ResourceManager.getInstance().addNetStatus(resourceId, net);
        ResourceManager.getInstance().finishResource(resourceId);
    }

    /** A call that sends the request (response false) or reads the response (response true). */
    public <T> T io(boolean response, IoCall<T> call) throws IOException {
        // begin runs before the delegate call, so the start time precedes sending.
        begin();
        try {
            T value = call.call();
            if (response) {
                // E.g. a getInputStream answered with 200 finishes with status 200 and no error.
                finish(delegate.getResponseCode(), null);
            }
            return value;
        } catch (IOException e) {
            // A failed send-side call, e.g. a refused connect, keeps -1 and finishes with status 0
            // and the exception's message and stack.
            int status = -1;
            if (response) {
                // An error status makes getInputStream throw, yet the response came.
                try {
                    // E.g. a 404 makes getInputStream throw FileNotFoundException, but this reads
                    // 404, so the resource finishes with 404 and no error.
                    status = delegate.getResponseCode();
                } catch (IOException ignored) {
                    // No status either way: the original exception is the one recorded.
                    status = -1;
                }
            }
            // The error is recorded only when no status came.
            finish(status, status > 0 ? null : e);
            // The caller sees the same exception as it would without the wrapper.
            throw e;
        }
    }

    /**
     * connect and getOutputStream are send-side: they start the resource but leave it open.
     */
    @Override public void connect() throws IOException { io(false, () -> { delegate.connect(); return null; }); }
    @Override public OutputStream getOutputStream() throws IOException { return io(false, delegate::getOutputStream); }
    /**
     * Each of these reads the response, so the first one to succeed or fail finishes the resource.
     */
    @Override public InputStream getInputStream() throws IOException { return io(true, delegate::getInputStream); }
    @Override public int getResponseCode() throws IOException { return io(true, delegate::getResponseCode); }
    @Override public String getResponseMessage() throws IOException { return io(true, delegate::getResponseMessage); }
    @Override public Object getContent() throws IOException { return io(true, delegate::getContent); }
    @Override public Object getContent(Class<?>[] classes) throws IOException { return io(true, () -> delegate.getContent(classes)); }

    @Override
    public void disconnect() {
        // Finishing comes before the delegate's disconnect; an open resource ends with status 0
        // and the message "disconnected", while a finished or never-started one is left as it is.
        finish(-1, new IOException("disconnected"));
        delegate.disconnect();
    }

    /**
     * Header and stream getters from here on forward without begin or finish, so they neither
     * start nor end the resource.
     */
    @Override public InputStream getErrorStream() { return delegate.getErrorStream(); }
    @Override public boolean usingProxy() { return delegate.usingProxy(); }
    @Override public String getHeaderField(String name) { return delegate.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return delegate.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return delegate.getHeaderFieldKey(n); }
    @Override public Map<String, List<String>> getHeaderFields() { return delegate.getHeaderFields(); }
    @Override public int getHeaderFieldInt(String name, int fallback) { return delegate.getHeaderFieldInt(name, fallback); }
    @Override public long getHeaderFieldLong(String name, long fallback) { return delegate.getHeaderFieldLong(name, fallback); }
    @Override public long getHeaderFieldDate(String name, long fallback) { return delegate.getHeaderFieldDate(name, fallback); }
    @Override public String getContentType() { return delegate.getContentType(); }
    @Override public String getContentEncoding() { return delegate.getContentEncoding(); }
    @Override public int getContentLength() { return delegate.getContentLength(); }
    @Override public long getContentLengthLong() { return delegate.getContentLengthLong(); }
    @Override public long getDate() { return delegate.getDate(); }
    @Override public long getExpiration() { return delegate.getExpiration(); }
    @Override public long getLastModified() { return delegate.getLastModified(); }
    @Override public Permission getPermission() throws IOException { return delegate.getPermission(); }
    @Override public URL getURL() { return delegate.getURL(); }
    @Override public void setRequestMethod(String method) throws java.net.ProtocolException { delegate.setRequestMethod(method); }
    @Override public String getRequestMethod() { return delegate.getRequestMethod(); }
    @Override public void setRequestProperty(String key, String value) { delegate.setRequestProperty(key, value); }
    @Override public void addRequestProperty(String key, String value) { delegate.addRequestProperty(key, value); }
    @Override public String getRequestProperty(String key) { return delegate.getRequestProperty(key); }
    @Override public Map<String, List<String>> getRequestProperties() { return delegate.getRequestProperties(); }
    @Override public void setConnectTimeout(int timeout) { delegate.setConnectTimeout(timeout); }
    @Override public int getConnectTimeout() { return delegate.getConnectTimeout(); }
    @Override public void setReadTimeout(int timeout) { delegate.setReadTimeout(timeout); }
    @Override public int getReadTimeout() { return delegate.getReadTimeout(); }
    @Override public void setDoInput(boolean doInput) { delegate.setDoInput(doInput); }
    @Override public boolean getDoInput() { return delegate.getDoInput(); }
    @Override public void setDoOutput(boolean doOutput) { delegate.setDoOutput(doOutput); }
    @Override public boolean getDoOutput() { return delegate.getDoOutput(); }
    @Override public void setUseCaches(boolean useCaches) { delegate.setUseCaches(useCaches); }
    @Override public boolean getUseCaches() { return delegate.getUseCaches(); }
    @Override public void setDefaultUseCaches(boolean useCaches) { delegate.setDefaultUseCaches(useCaches); }
    @Override public boolean getDefaultUseCaches() { return delegate.getDefaultUseCaches(); }
    @Override public void setAllowUserInteraction(boolean allow) { delegate.setAllowUserInteraction(allow); }
    @Override public boolean getAllowUserInteraction() { return delegate.getAllowUserInteraction(); }
    @Override public void setIfModifiedSince(long since) { delegate.setIfModifiedSince(since); }
    @Override public long getIfModifiedSince() { return delegate.getIfModifiedSince(); }
    @Override public void setInstanceFollowRedirects(boolean follow) { delegate.setInstanceFollowRedirects(follow); }
    @Override public boolean getInstanceFollowRedirects() { return delegate.getInstanceFollowRedirects(); }
    @Override public void setFixedLengthStreamingMode(int length) { delegate.setFixedLengthStreamingMode(length); }
    @Override public void setFixedLengthStreamingMode(long length) { delegate.setFixedLengthStreamingMode(length); }
    @Override public void setChunkedStreamingMode(int chunkLength) { delegate.setChunkedStreamingMode(chunkLength); }
    @Override public String toString() { return delegate.toString(); }
}
